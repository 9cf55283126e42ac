/*
 * Holds the text of an MMS text part, loaded from the MMS part provider by part id, plus a subject
 * field. Both strings cross a Parcel in subject-then-text order. The loader checks whether the
 * part row has a "_data" path: if so, the body is read through the part URI's input stream;
 * otherwise it comes from the row's "text" column. subject is set only from a Parcel, so it stays
 * null for models built from a part id.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.log.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextAttachmentModel implements IAttachmentModel{
	
	private String subject=null;
	private String text=null;
	
	public static final Parcelable.Creator<TextAttachmentModel> CREATOR = new Parcelable.Creator<TextAttachmentModel>() {
		public TextAttachmentModel createFromParcel(Parcel in) {
			return new TextAttachmentModel(in);
		}

		public TextAttachmentModel[] newArray(int size) {
			return new TextAttachmentModel[size];
		}
	};
	
	public TextAttachmentModel(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		
		dest.writeString(subject);		
		dest.writeString(text);
	}

	public void readFromParcel(Parcel in) {
		subject=in.readString();
		text=in.readString();
		
	}
	
	/**
	 * text is null when the part has no row or reading the row throws, and it can be "" when the
	 * stream read fails.
	 */
	public TextAttachmentModel(Context context,String partId) {		
		text=loadText(context,partId);
	}
	
	@Override
	public Uri getUri() {
		return null;
	}

	private String loadText(Context context,String partId) {	
		AppLog.logDebug( "SmartChat:TextAttachmentModel","Enter getText: partId : " + partId);
		String text=null;	
		Uri uri=Uri.parse("content://mms/part/"+partId);
		// The query runs outside the try, so an exception thrown by the query itself reaches the
		// caller; only later failures are caught below.
		Cursor cursor=context.getContentResolver().query(uri, null, null, null, null);
		 try {
		      if (cursor!=null && cursor.getCount() > 0) {
		        cursor.moveToNext();
		        String path=cursor.getString(cursor.getColumnIndex("_data"));
		        // A non-null "_data" path sends the read through the part's input stream;
		        // otherwise the row's own "text" column is used.
		        if(path!=null){
		        	text=readTextFromPart(partId,context);
		        }else{
		              text=cursor.getString(cursor.getColumnIndex("text"));
		        }
		       }
		 } catch (Exception e) {
		      AppLog.logVerbose("SmartChat:TextAttachmentModel", e.toString());
		 }finally {
		        if (cursor != null) {
		          cursor.close();
		        }
		      }

		 AppLog.logDebug("SmartChat:TextAttachmentModel","Exit getText:");		
		return text;
	}
	
	/**
	 * The part is decoded as UTF-8. Line endings are kept as stored, so "a\nb" comes back as "a\nb".
	 * The result is "" rather than null when the stream is null or an IOException occurs.
	 */
	private String readTextFromPart(String dataId,Context context){
		ContentResolver res=context.getContentResolver();
		Uri partURI=Uri.parse("content://mms/part/"+dataId);
		InputStream is=null;
		StringBuilder sb=new StringBuilder();
		try {
			is=res.openInputStream(partURI);
			if(is!=null){
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				try {
					BufferedReader reader = new BufferedReader(isr);
					// Reads one char at a time until read returns -1 at the end of the stream. An
					// IOException part way through leaves the chars read so far in sb, and those
					// are what get returned.
					int ch = reader.read();
					while (ch != -1) {
						sb.append((char) ch);
						ch = reader.read();
					}
				} finally {
					// Closing the reader also closes the underlying stream. The outer finally
					// closes is as well, which covers the case where the reader was never created.
					if (isr != null) {
						try {
							isr.close();
						} catch (IOException e) {
							
						}
					}						
				}
			}						
		} catch (IOException e) {
			
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					
				}
			}
			
		}		
		return sb.toString();		
	}

	/**
	 * Returns null if loading found no row or failed before reading; after unparceling, returns
	 * the parceled value.
	 */
	public String getText() {
		return text;
	}
	

	@Override
	public Bitmap getThumbnail() {		
		return null;
	}

	@Override
	public String getContentType() {		
		return "text/plain";
	}
	
    /**
     * Only the exact lowercase "text/plain" matches, the same value getContentType returns.
     */
    public static boolean isTextType(final String contentType) {
        return contentType != null && contentType.equals("text/plain");
    }

}
