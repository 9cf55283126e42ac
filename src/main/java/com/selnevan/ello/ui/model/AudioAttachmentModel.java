/*
 * Describes an audio attachment by URI, display name and MIME type. It can be built from a media
 * or MMS content URI, from an MMS part id, or from a Parcel. The URI-with-Context constructor
 * queries the provider once to get a file name and MIME type. The part-id constructor builds the
 * part URI and reads the part's "name" column. Only uri and contentType cross a Parcel, so after
 * unparceling name falls back to "Audio".
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Audio;

import com.selnevan.ello.log.AppLog;

public class AudioAttachmentModel implements IAttachmentModel{
	
	private Uri uri=null;
	/**
	 * Default name, kept whenever no query replaces it, as with the Uri-only and Parcel
	 * constructors.
	 */
	private String name="Audio";	
	private String contentType;
    
    /**
     * Makes no provider query, so contentType stays null and name keeps its default.
     */
    public AudioAttachmentModel(Uri uri) {
		this.uri = uri;
		
	}
    
	public static final Parcelable.Creator<AudioAttachmentModel> CREATOR = new Parcelable.Creator<AudioAttachmentModel>() {
		public AudioAttachmentModel createFromParcel(Parcel in) {
			return new AudioAttachmentModel(in);
		}

		public AudioAttachmentModel[] newArray(int size) {
			return new AudioAttachmentModel[size];
		}
	};
	
	public AudioAttachmentModel(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match readFromParcel; name is not written.
	 */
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
	
	@Override
	public Uri getUri() {
		return uri;
	}

	/**
	 * name takes whatever getAudioName returns, so it is null if the query finds no row or fails
	 * before setting it. For non-MMS URIs getAudioName also sets contentType as a side effect.
	 */
	public AudioAttachmentModel(Context context,Uri _uri) {
		uri=_uri;
		name=getAudioName(context,uri);
		
	}

	/**
	 * For MMS URIs the "cl" column is returned as stored and contentType is left unset. Otherwise
	 * the DATA path is cut to its last segment, so "/sdcard/Music/song.mp3" gives "song.mp3", and
	 * the MIME_TYPE column becomes contentType. Any exception, including a missing column, is
	 * logged, and mSrc is returned as it stood when the exception was thrown.
	 */
	private String getAudioName(Context context,Uri uri) {
		 AppLog.logWarning("SmartChat:AudioAttachmentModel","Enter getAudioName uri : "+uri);		
		 ContentResolver resolver=context.getContentResolver();
		 String mSrc=null; 
		 Cursor cursor = null;
		 try {
		      cursor = resolver.query(uri, null, null, null, null);
		      if (cursor == null || !cursor.moveToFirst()) {
		    	  mSrc=null;
		      }else{
		          if (isMmsUri(uri)) {
		        	  // MMS part content location column
		        	  mSrc=cursor.getString(cursor.getColumnIndexOrThrow("cl"));
		          }else{
		        	  mSrc=cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));	    	        
			          String mimeType=cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE));		        
			          // A path with no '/' is kept whole.
			          int index = mSrc.lastIndexOf('/');
			            if (index != -1) {
			                mSrc = mSrc.substring(index + 1);
			            }
AppLog.logWarning( "SmartChat:AudioAttachmentModel","mSrc : "+mSrc);		           
		          
AppLog.logWarning("SmartChat:AudioAttachmentModel","New AudioModel created" + " : mSrc : " + mSrc + " mContentType : " + mimeType + " mUri : " +uri);     
			          contentType=mimeType;
			          }
		        }
		      } catch (Exception e) {
		        AppLog.logVerbose("SmartChat:AudioAttachmentModel", e.toString());
		      } finally {
		        // The cursor is closed on every path, including after an exception.
		        if (cursor != null) {
		          cursor.close();
		        }
		      }
		 AppLog.logDebug("SmartChat:AudioAttachmentModel","Exit getAudioName");
		return mSrc;
	}
	
	/**
	 * Matches any authority that starts with "mms", so "mms-sms" also counts.
	 */
	private boolean isMmsUri(final Uri uri) {
	    return uri != null && uri.getAuthority().startsWith("mms");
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
	
    public static boolean isAudioType(final String contentType) {
        return contentType != null && (contentType.equals("audio/*")
            || contentType.equals("audio/3gpp")
            || contentType.equals("audio/*")
            || contentType.equals("audio/3gpp")
            || contentType.equals("audio/aac")
            || contentType.equals("audio/amr")
            || contentType.equals("audio/imelody")
            || contentType.equals("audio/mid")
            || contentType.equals("audio/midi")
            || contentType.equals("audio/mp3")
            || contentType.equals("audio/mp4")
            || contentType.equals("audio/mpeg")
            || contentType.equals("audio/mpeg3")
            || contentType.equals("audio/mpg")
            || contentType.equals("application/ogg")
            || contentType.equals("audio/*")
            || contentType.equals("audio/x-mid")
            || contentType.equals("audio/x-midi")
            || contentType.equals("audio/x-mp3")
            || contentType.equals("audio/x-mpeg")
            || contentType.equals("audio/x-mpeg3")
            || contentType.equals("audio/x-mpg"));
    }

	/**
	 * contentType comes from the caller, not from the provider; name comes from the part's "name"
	 * column when a row exists.
	 */
	public AudioAttachmentModel(Context context,String partId,String _contentType) {

			loadMmsAudio(partId,context);
			contentType=_contentType;	
	}
	
	private void loadMmsAudio(String partId,Context context){
		
		 AppLog.logDebug("SmartChat:AudioAttachmentModel","Enter getMmsAudio");
		 uri=Uri.parse("content://mms/part/"+partId);	 
		 Cursor cursor = null;
		 try {
		      cursor = context.getContentResolver().query(uri, null, null, null, null);	      
		      // Only the first row is read; with no rows, name keeps its default "Audio".
		      if (cursor!=null && cursor.getCount() > 0) {	    	 
		        // The cursor starts before the first row, so one moveToNext lands on the first
		        // row.
		        cursor.moveToNext();		       
		        name=cursor.getString(cursor.getColumnIndex("name"));		      
AppLog.logWarning( "SmartChat:AudioAttachmentModel","audio name : " + name);
AppLog.logWarning( "SmartChat:AudioAttachmentModel","_data : "+ cursor.getString(cursor.getColumnIndex("_data")));
		       }
		 } catch (Exception e) {
		      AppLog.logVerbose("SmartChat:AudioAttachmentModel", e.toString());
		 }finally {
		        if (cursor != null) {
		          cursor.close();
		        }
		      }

		 AppLog.logDebug("SmartChat:AudioAttachmentModel","Exit getMmsAudio");
	}
	
}
