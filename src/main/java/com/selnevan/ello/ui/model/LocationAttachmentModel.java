/*
 * Describes the device's current location as a readable address string, looked up once at
 * construction and carried across a Parcel as that single string. The constructor takes the
 * location from the profile settings returned by Engine.initPlugins() and reverse-geocodes it. It
 * then joins the first result's feature name, locality, admin area and country with dashes.
 * getName returns that address, and the content type is always "location".
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationAttachmentModel implements IAttachmentModel{
	
	private String address=null;	
	
	public static final Parcelable.Creator<LocationAttachmentModel> CREATOR = new Parcelable.Creator<LocationAttachmentModel>() {
		public LocationAttachmentModel createFromParcel(Parcel in) {
			return new LocationAttachmentModel(in);
		}

		public LocationAttachmentModel[] newArray(int size) {
			return new LocationAttachmentModel[size];
		}
	};
	
	public LocationAttachmentModel(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		
		dest.writeString(address);		
	}

	public void readFromParcel(Parcel in) {
		address=in.readString();
			
		
	}
	
	/**
	 * address stays null when the profile has no location, when the geocoder throws IOException,
	 * or when no results come back.
	 */
	public LocationAttachmentModel(Context context) {	
		Geocoder gcd = new Geocoder(context, Locale.getDefault());
		String addressText;
		Location location = Engine.initPlugins().getProfileSettings()
		.getLocation();
		if (location != null)
		{
			List<Address> addressList = null;
			try
			{
				// Up to 100 results are requested, but only the first is used.
				addressList = gcd.getFromLocation(location.getLatitude(),location.getLongitude(), 100);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();
			if (addressList != null && addressList.size() > 0)
			    {
				// The parts are joined by string concatenation, so a missing part appears as
				// "null", for example "221-null-Region-Country".
				sb.append(addressList.get(0).getFeatureName()+"-"+addressList.get(0).getLocality()+"-"+addressList.get(0).getAdminArea()+"-"+addressList.get(0).getCountryName());										
				AppLog.logWarning( "SmartChat:LocationAttachmentModel","Location is : " + sb);
				addressText=sb.toString();		
				this.address=addressText;
			    }
		}					
	}
	
	@Override
	public Uri getUri() {
		return null;
	}

	public String getName() {
		return address;
	}

	@Override
	public Bitmap getThumbnail() {		
		return null;
	}

	@Override
	public String getContentType() {		
		return "location";
	}
	
	/**
	 * Matches only the exact, case-sensitive string "location", the same value getContentType
	 * returns.
	 */
	public static boolean isLocationType(final String contentType) {
		return contentType != null && contentType.equals("location");
    }
}
