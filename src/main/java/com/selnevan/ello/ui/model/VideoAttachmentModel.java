/*
 * Builds a video attachment model that holds a URI, a content type and a thumbnail bitmap, from a
 * media content URI, a file URI, an MMS part id or a bare URI. Thumbnails come from
 * ThumbnailUtils, which needs a file path. For file and MMS sources the bytes are first copied to
 * a timestamped temporary file, thumbnailed, then deleted. For a media content URI the path is
 * looked up in its _data column. Parcelling carries only the URI, the thumbnail and the content
 * type, written and read in that order.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selnevan.ello.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class VideoAttachmentModel
        implements IAttachmentModel
{
	/**
	 * Resolved once when the class loads; createTmpFile only builds a path under it and does not
	 * create the directory.
	 */
	private static final File tmpDir = new File(Environment.getExternalStorageDirectory(), "smartchat");
	/**
	 * Delegates to the Parcel constructor, which reads fields back in the order writeToParcel
	 * wrote them.
	 */
	public static final Parcelable.Creator<VideoAttachmentModel> CREATOR = new Parcelable.Creator()
	{
		@Override
		public VideoAttachmentModel createFromParcel(Parcel paramAnonymousParcel)
		{
			return new VideoAttachmentModel(paramAnonymousParcel);
		}

		@Override
		public VideoAttachmentModel[] newArray(int paramAnonymousInt)
		{
			return new VideoAttachmentModel[paramAnonymousInt];
		}
	};
	private Uri mUri = null;
	/**
	 * Replaced only by the media-URI constructor, with whatever resolveSource returns, including
	 * null.
	 */
	private String mSrc = "Video";
	private String mContentType;
	/**
	 * Each instance starts with an empty reference, so a thumbnail load that fails during
	 * construction returns null.
	 */
	private SoftReference<Bitmap> mCachedThumbnail = new SoftReference(null);
	private Bitmap mThumbnail;
	/**
	 * Set only by the two constructors that copy bytes to disk; the loaders delete the file after
	 * thumbnailing.
	 */
	File tmpFile = null;

	/**
	 * resolveSource runs first and, for non-MMS URIs, also sets mContentType from the mime_type
	 * column.
	 */
	public VideoAttachmentModel(Context paramContext, Uri paramUri)
	{
		this.mUri = paramUri;
		this.mSrc = resolveSource(paramContext, paramUri);
		// The path comes from the _data column and is null when the lookup fails.
		this.mThumbnail = ThumbnailUtils.createVideoThumbnail(queryDataPath(paramUri, paramContext), MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * mContentType must be assigned before createTmpFile, which takes the file extension from it;
	 * a null contentType throws NullPointerException there.
	 */
	public VideoAttachmentModel(Context paramContext, Uri paramUri, String contentType)
	{
		this.mUri = paramUri;
		this.mContentType = contentType;
		this.tmpFile = createTmpFile();
		this.mThumbnail = loadFileThumbnail(paramUri, paramContext);
	}

	/**
	 * mUri is not passed in; loadMmsThumbnail sets it from the part id.
	 */
	public VideoAttachmentModel(Context paramContext, String partId, String contentType)
	{
		this.mContentType = contentType;
		this.tmpFile = createTmpFile();
		this.mThumbnail = loadMmsThumbnail(partId, paramContext);
	}

	/**
	 * Leaves the thumbnail and content type null and mSrc at its default.
	 */
	public VideoAttachmentModel(Uri paramUri)
	{
		this.mUri = paramUri;
	}

	public VideoAttachmentModel(Parcel paramParcel)
	{
		readFromParcel(paramParcel);
	}

	/**
	 * mSrc and tmpFile are not written, so an instance rebuilt from a Parcel has mSrc "Video" and
	 * tmpFile null from the field initializers.
	 */
	@Override
	public void writeToParcel(Parcel paramParcel, int paramInt)
	{
		paramParcel.writeParcelable(this.mUri, 0);
		paramParcel.writeParcelable(this.mThumbnail, 0);
		paramParcel.writeString(this.mContentType);
	}

	/**
	 * Reads must stay in the same order as writeToParcel: URI, thumbnail, then content type.
	 */
	public void readFromParcel(Parcel paramParcel)
	{
		ClassLoader localClassLoader = getClass().getClassLoader();
		this.mUri = ((Uri)paramParcel.readParcelable(localClassLoader));
		this.mThumbnail = ((Bitmap)paramParcel.readParcelable(localClassLoader));
		this.mContentType = paramParcel.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The extension is the text after the last '/', so "video/mp4" gives a name of the form
	 * yyyyMMdd-HHmmss-video.mp4; a type with no '/' gives lastIndexOf -1 plus 1, which is 0, so
	 * the whole type string is used.
	 */
	private File createTmpFile()
	{
		Date localDate = new Date(System.currentTimeMillis());
		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		AppLog.logWarning("SmartChat:VideoAttachmentModel", "TMP_DIR file path : " + tmpDir.getAbsolutePath());
		File localFile = new File(tmpDir, localSimpleDateFormat.format(localDate) + "-" + "video" + "." + this.mContentType.substring(1 + this.mContentType.lastIndexOf('/')));
		AppLog.logWarning("SmartChat:VideoAttachmentModel", "tmpFile path : " + localFile.getAbsolutePath());
		return localFile;
	}

	/**
	 * Points mUri at the MMS part, copies the part's bytes to tmpFile, thumbnails that file, then
	 * deletes it; a non-null result is kept in mCachedThumbnail.
	 */
	private Bitmap loadMmsThumbnail(String partId, Context paramContext)
	{
		AppLog.logDebug("SmartChat:VideoAttachmentModel", "Enter getMmsVideoThumbnail");
		InputStream localInputStream = null;
		FileOutputStream localFileOutputStream = null;
		ContentResolver localContentResolver = paramContext.getContentResolver();
		this.mUri = Uri.parse("content://mms/part/" + partId);
		Bitmap localBitmap = this.mCachedThumbnail.get();
		try
		{
			localInputStream = localContentResolver.openInputStream(this.mUri);
			localFileOutputStream = new FileOutputStream(this.tmpFile);
			byte[] arrayOfByte = new byte[4096];
			// Writes only the i bytes that the last read returned, because the final read usually
			// fills only part of the 4096-byte buffer.
			for (int i = localInputStream.read(arrayOfByte); i != -1; i = localInputStream.read(arrayOfByte)) {
				localFileOutputStream.write(arrayOfByte, 0, i);
			}
			localBitmap = ThumbnailUtils.createVideoThumbnail(this.tmpFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			// Deleted only after createVideoThumbnail has finished, since that call reads the file
			// by path.
			this.tmpFile.delete();
			if (localBitmap != null) {
				this.mCachedThumbnail = new SoftReference(localBitmap);
			}
		} catch (IOException localIOException) {
			// on failure the cached thumbnail is returned
		} catch (OutOfMemoryError localOutOfMemoryError) {
			// on failure the cached thumbnail is returned
		}
		finally
		{
				// Each stream is closed in its own try, so a failure closing one does not skip
				// closing the other.
				try
				{
					if (localInputStream != null) {
						localInputStream.close();
					}
				} catch (IOException localIOException2) {
			}
			try
			{
				if (localFileOutputStream != null) {
					localFileOutputStream.close();
				}
			}
			catch (IOException localIOException4)
			{
			}
		}
		AppLog.logDebug("SmartChat:VideoAttachmentModel", "Exit getMmsVideoThumbnail");
		return localBitmap;
	}

	private Bitmap loadFileThumbnail(Uri paramUri, Context paramContext)
	{
		AppLog.logDebug("SmartChat:VideoAttachmentModel", "Enter getMmsVideoThumbnail");
		InputStream localInputStream = null;
		FileOutputStream localFileOutputStream = null;
		String str = paramUri.getPath();
		Bitmap localBitmap = this.mCachedThumbnail.get();
		try
		{
			File localFile = new File(str);
			localInputStream = new FileInputStream(localFile);
			localFileOutputStream = new FileOutputStream(this.tmpFile);
			byte[] arrayOfByte = new byte[4096];
			for (int i = localInputStream.read(arrayOfByte); i != -1; i = localInputStream.read(arrayOfByte)) {
				localFileOutputStream.write(arrayOfByte, 0, i);
			}
			localBitmap = ThumbnailUtils.createVideoThumbnail(this.tmpFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			this.tmpFile.delete();
			if (localBitmap != null) {
				this.mCachedThumbnail = new SoftReference(localBitmap);
			}
		} catch (IOException localIOException) {
			// on failure the cached thumbnail is returned
		} catch (OutOfMemoryError localOutOfMemoryError) {
			// on failure the cached thumbnail is returned
		}
		finally
		{
				try
				{
					if (localInputStream != null) {
						localInputStream.close();
					}
				} catch (IOException localIOException2) {
			}
			try
			{
				if (localFileOutputStream != null) {
					localFileOutputStream.close();
				}
			}
			catch (IOException localIOException4)
			{
			}
		}
		AppLog.logDebug("SmartChat:VideoAttachmentModel", "Exit getMmsVideoThumbnail");
		return localBitmap;
	}

	/**
	 * Returns the first row's _data value, or null when the cursor is null, has no rows, or lacks
	 * the column. Those last two throw inside the try and are only logged.
	 */
	public String queryDataPath(Uri paramUri, Context paramContext)
	{
		String str = null;
		Cursor localCursor = paramContext.getContentResolver().query(paramUri, new String[] { "_data" }, null, null, null);
		if (localCursor != null) {
			try
			{
				localCursor.moveToFirst();
				str = localCursor.getString(localCursor.getColumnIndexOrThrow("_data"));
			}
			catch (Exception localException)
			{
				AppLog.logVerbose("SmartChat:VideoAttachmentModel", localException.toString());
			}
			finally
			{
				if (localCursor != null) {
					localCursor.close();
				}
			}
		} else if (localCursor != null) {
			localCursor.close();
		}
		return str;
	}

	@Override
	public Uri getUri()
	{
		return this.mUri;
	}

	/**
	 * For MMS URIs it returns the "cl" column. Otherwise it returns the file name after the last
	 * '/' of _data and stores mime_type in mContentType. Example: _data "/sdcard/DCIM/clip.3gp"
	 * with mime "video/mp4" gives "clip.3gp", and the local mimeType becomes "video/3gpp" for the
	 * log only. An empty cursor or any exception gives null.
	 */
	private String resolveSource(Context paramContext, Uri paramUri)
	{
		String source = null;
		Cursor localCursor = paramContext.getContentResolver().query(paramUri, null, null, null, null);
		if (localCursor != null) {
			try
			{
				if (localCursor.moveToFirst()) {
					if (isMmsUri(paramUri))
					{
						source = localCursor.getString(localCursor.getColumnIndexOrThrow("cl"));
					}
					else
					{
						source = localCursor.getString(localCursor.getColumnIndexOrThrow("_data"));
						String fileName = source.substring(1 + source.lastIndexOf('/'));
						String extension = null;
						this.mContentType = localCursor.getString(localCursor.getColumnIndexOrThrow("mime_type"));
						String mimeType = this.mContentType;
						if ((mimeType.equals("video/mp4")) && (!TextUtils.isEmpty(fileName)))
						{
							int i = fileName.lastIndexOf(".");
							if (i != -1) {
								try
								{
									extension = fileName.substring(i + 1);
									if (!TextUtils.isEmpty(extension)) {
										if ((extension.equalsIgnoreCase("3gp")) || (extension.equalsIgnoreCase("3gpp")) || (extension.equalsIgnoreCase("3g2"))) {
											mimeType = "video/3gpp";
										}
									}
								}
								catch (IndexOutOfBoundsException localIndexOutOfBoundsException)
								{
									AppLog.logVerbose("SmartChat:VideoAttachmentModel", "IndexOutOfBoundsException : " + localIndexOutOfBoundsException.toString());
								}
							}
						}
						source = fileName;
						AppLog.logWarning("SmartChat:VideoAttachmentModel", "New VideoModel created :  mSrc : " + source + " mContentType : " + mimeType + " mUri : " + paramUri);
					}
				}
			}
			catch (Exception localException)
			{
				AppLog.logVerbose("SmartChat:VideoAttachmentModel", localException.toString());
			}
			finally
			{
				if (localCursor != null) {
					localCursor.close();
				}
			}
		}
		return source;
	}

	private boolean isMmsUri(Uri paramUri)
	{
		return (paramUri != null) && (paramUri.getAuthority().startsWith("mms"));
	}

	@Override
	public Bitmap getThumbnail()
	{
		return this.mThumbnail;
	}

	@Override
	public String getContentType()
	{
		return this.mContentType;
	}

	public static boolean isVideoMimeType(String paramString)
	{
		return (paramString != null) && ((paramString.equals("video/*")) || (paramString.equals("video/3gpp2")) || (paramString.equals("video/3gpp")) || (paramString.equals("video/h263")) || (paramString.equals("video/mp4")));
	}
}
