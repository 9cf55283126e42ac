/*
 * Builds a parcelable image attachment from a content or file URI, or from an MMS part id, and
 * turns it into a bitmap scaled to the device size and rotated to match its EXIF orientation.
 * Every decode path first runs a bounds-only pass that stores the raw size in the width and height
 * fields. The thumbnail and sample-size code then reads those fields, so the bounds pass must run
 * before decoding. Decoded thumbnails are kept in a shared soft reference and reused. For sending,
 * copyFile either streams the source into a file or writes a JPEG that has been scaled, rotated
 * and compressed in quality steps until it fits the configured MMS size limit. Static helpers turn
 * document, media, download and file URIs into filesystem paths for the file-based decoders and
 * EXIF reads.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ui.util.AppException;
import com.selnevan.ello.ui.util.TelephonyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * Attachment model whose state is filled in by one of several constructors. The constructors
 * differ in how the bitmap is found: by a SAF-aware file path, through the content resolver, or
 * from an MMS part. Later calls to copyFile also write to the shared width and height fields.
 */
public class ImageAttachmentModel implements IAttachmentModel {
    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor, which reads
     * the fields back in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<ImageAttachmentModel> CREATOR =
            new Parcelable.Creator<ImageAttachmentModel>() {
        @Override
		public ImageAttachmentModel createFromParcel(Parcel source)
		{
			return new ImageAttachmentModel(source);
		}

		@Override
		public ImageAttachmentModel[] newArray(int size)
		{
			return new ImageAttachmentModel[size];
		}
    };

    /**
     * Source of the image; several decode helpers also reassign it, and the stream fallbacks
     * reopen whatever it holds at that moment.
     */
    private Uri uri = null;
    /**
     * Decoded, possibly rotated, display bitmap; it stays null when decoding fails, and each
     * constructor logs that case.
     */
    private Bitmap bitmap = null;

    private String contentType = null;
    private String fileName = null;
    private String filePath = null;
    /**
     * Raw image width from the last bounds-only decode; BitmapFactory reports -1 here when the
     * stream cannot be decoded, and it is 0 before any pass or after unparcelling.
     */
    private int width;
    private int height;
    private boolean resized;
    /**
     * Set from Bitmap.getByteCount, so it is the in-memory size of the decoded bitmap, not the
     * size of the source file.
     */
    private long size;
    /**
     * Shared by every thumbnail helper: if the soft reference still holds a bitmap, that bitmap is
     * returned instead of decoding again, and the garbage collector may clear it at any time.
     */
    private SoftReference<Bitmap> bitmapCache =
        new SoftReference<Bitmap>(null);

    // JPEG quality steps tried in turn while the compressed image is too large
    private final int[] qualities = {100,70,50,30,10};

    /**
     * Main constructor. Below API 19 it reads the MIME type from a content query and decodes
     * through a file or the resolver; from API 19 on it asks the resolver for the type and decodes
     * from a resolved file path. Both paths then apply EXIF rotation.
     */
    public ImageAttachmentModel(Context context, Uri uri) {
        this.uri = uri;
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "camera image uri: " + uri);
        if (uri != null) {
            // Below API 19 the type comes from the provider's own mime_type column rather than
            // from ContentResolver.getType.
            if (!TelephonyUtils.isSdkAtLeast19()) {
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                        if (contentType == null) {
                            AppLog.logWarning("SmartChat:ImageAttachmentModel", " Exit ImageAttachmentModel as contentType is null");
                            // Returning here skips the size and default-type block at the end, so
                            // the object keeps a null bitmap, a zero size and a null content type;
                            // the finally block still closes the cursor.
                            return;
                        }
                        AppLog.logWarning("SmartChat:ImageAttachmentModel", "contentType: " + contentType);
                    }
                    // A null cursor means no provider answered, as with a plain file URI, so the
                    // type is guessed from the path extension and the bytes are read directly from
                    // the file path.
                    if (cursor == null) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                        if (extension != null) {
                            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            AppLog.logWarning("SmartChat:ImageAttachmentModel", "extension: " + extension + " contentType:" + contentType);
                        }
                        this.bitmap = getMmsImageFromUri(uri, context);
                    } else {
                        this.bitmap = getBitmapFromUri(uri, context);
                    }
                    // Rotation needs a real file path for ExifInterface; if the path is null or
                    // unreadable, getImageOrientation returns 0 and the bitmap is kept as decoded.
                    int rotationDegree = getImageOrientation(context, uri, getFilePath(context, uri));
                    if (rotationDegree > 0 && this.bitmap != null) {
                        int imageWidth = this.bitmap.getWidth();
                        int imageHeight = this.bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegree);
                        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Image Width : " + imageWidth + " Image Height : " + imageHeight);
                        // The matrix rotates the whole bitmap, with filtering; at 90 or 270
                        // degrees the width and height swap, for example 1080x720 becomes
                        // 720x1080.
                        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
                    }
                } catch (Exception e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.toString());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // From API 19 on, the type comes from the resolver and the thumbnail is decoded
                // from the path that getFilePath resolves, which handles document URIs.
                this.contentType = context.getContentResolver().getType(uri);
                this.bitmap = getImageThumbnail(context, uri);
                int rotationDegree = getImageOrientation(context, uri, getFilePath(context, uri));
                if (rotationDegree > 0 && this.bitmap != null) {
                    int imageWidth = this.bitmap.getWidth();
                    int imageHeight = this.bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationDegree);
                    AppLog.logWarning("SmartChat:ImageAttachmentModel", "Image Width : " + imageWidth + " Image Height : " + imageHeight);
                    this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
                }
            }
        }
        if (this.bitmap != null) {
            // Size is recorded, and a wildcard image type is set, only when a bitmap was produced;
            // otherwise size stays 0.
            this.setSize(this.bitmap.getByteCount());
            if (contentType == null) {
                contentType = "image/*";
            }
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Not an image imageBitMap is null");
        }
    }

    /**
     * Lightweight constructor that only stores the URI; no decoding happens, so the bitmap, type
     * and size remain unset.
     */
    public ImageAttachmentModel(Uri uri) {
        this.uri = uri;
    }

    /**
     * Variant for images stored by the app itself; unlike the main constructor it applies no EXIF
     * rotation and does no cursor lookup. The boolean only selects this overload and is never
     * read.
     */
    public ImageAttachmentModel(Context context, Uri uri, boolean bSolidMode) {
        this.uri = uri;
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "smart chat db image uri: " + uri);
        if (TelephonyUtils.isSdkAtLeast19()) {
            this.contentType = context.getContentResolver().getType(uri);
            bitmap = getImageThumbnail(context, uri);
        } else {
            this.bitmap = getBitmapFromUri(uri, context);
        }
        if (this.bitmap != null) {
            this.setSize(this.bitmap.getByteCount());
            if (contentType == null) {
                contentType = "image/*";
            }
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Not an image imageBitMap is null");
        }
    }
    
    /**
     * The caller supplies the content type, so no default is applied, and the thumbnail is always
     * decoded through the file-path route whatever the SDK level.
     */
    public ImageAttachmentModel(Context context, Uri uri, final String contentType) {
        this.uri = uri;
        this.contentType = contentType;
        this.bitmap = getImageThumbnail(context, uri);
        if (this.bitmap != null) {
            this.setSize(this.bitmap.getByteCount());
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Not an image imageBitMap is null");
        }
    }
    
    /**
     * Decodes an MMS part by id. The local contentType parameter is defaulted to the wildcard only
     * when decoding succeeded, and it is copied into the field last, so a failed decode keeps the
     * caller's value, even null.
     */
    public ImageAttachmentModel(Context context, String partID, String contentType) {
        this.bitmap = getMmsImage(partID, context);
        if (bitmap != null) {
            this.setSize(this.bitmap.getByteCount());
            if (contentType == null) {
                contentType = "image/*";
            }
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Not an image imageBitMap is null");
        }
        this.contentType = contentType;
    }
    
    /**
     * Only builds the MMS part URI from the id; nothing is decoded until another method uses the
     * URI.
     */
    public ImageAttachmentModel(Context context, String partID) {
        this.uri = Uri.parse("content://mms/part/" + partID);
    }

    public ImageAttachmentModel(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * The field order here must match readFromParcel exactly; width, height and the soft cache are
     * not written, so an unparcelled copy has zero bounds.
     */
    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, 0);
		dest.writeParcelable(bitmap, 0);
		dest.writeString(contentType);
		dest.writeString(fileName);
		dest.writeString(filePath);
		dest.writeInt(resized ? 1 : 0);
		dest.writeLong(size);
	}

	/**
	 * Uses this class's loader so that the Uri and Bitmap parcelables can be recreated.
	 */
	public void readFromParcel(Parcel source)
	{
		ClassLoader currentClassLoader = getClass().getClassLoader();
		uri = source.readParcelable(currentClassLoader);
		bitmap = source.readParcelable(currentClassLoader);
		contentType = source.readString();
		fileName = source.readString();
		filePath = source.readString();
		resized = source.readInt() == 1;
		size = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
    /**
     * Maps the EXIF orientation tag to a clockwise angle of 0, 90, 180 or 270. Flipped or
     * transposed orientations fall through and leave 0. Any failure, including a null path making
     * the ExifInterface constructor throw, also gives 0, and callers treat 0 as "do not rotate".
     */
    private int getImageOrientation(Context context, Uri imageUri,
            String imagePath) {
        int degree = 0;
        try {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "getImageOrientation imagePath: " + imagePath + " imageUri: " + imageUri);
            // Sends a change notification for the URI to the resolver before the EXIF read; this
            // affects only observers of that URI, not the value returned here.
            context.getContentResolver().notifyChange(imageUri, null);
            ExifInterface e = new ExifInterface(imagePath);
            int orientation = e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            	case ExifInterface.ORIENTATION_NORMAL:
            		degree = 0;
            		break;
            	case ExifInterface.ORIENTATION_ROTATE_90:
            		degree = 90;
            		break;
            	case ExifInterface.ORIENTATION_ROTATE_180:
            		degree = 180;
            		break;
            	case ExifInterface.ORIENTATION_ROTATE_270:
            		degree = 270;
            		break;
            }
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Exif orientation: " + orientation);
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "Rotate value: " + degree);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * The explicit list is subsumed by the final prefix test: any non-null type starting with
     * "image", for example "image/webp", returns true, while null returns false.
     */
    public static boolean isImageType(String type) {
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "isImageType : contentType : "+type);
        return "image/*".equals(type) || "image/bmp".equals(type)
        		|| "image/jpg".equals(type) || "image/gif".equals(type)
        		|| "image/vnd.wap.wbmp".equals(type) || "image/png".equals(type)
        		|| "image/jpeg".equals(type) || (type != null && type.startsWith("image")); 
    }

    // Function to get the image thumbnail from the Mms part id
    private Bitmap getMmsImage(String mId, Context context) {
        // Points the shared uri at the part, measures its bounds, and decodes only when the bounds
        // are valid and the soft cache is empty.
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Enter getMmsImage");
        Bitmap bm = null;
        uri = Uri.parse("content://mms/part/" + mId);
        decodeBoundsInfo(uri, context);
        bm = bitmapCache.get();
        // -1 marks a decode failure and 0x0 means nothing was measured; either case returns null
        // without opening the stream a second time.
        if ((this.width != -1) && (this.height != -1) && (this.width != 0 || this.height != 0)) {
                if (bm == null) {
                  try {
                      bm = createThumbnailBitmap(uri, context);
                  } catch (java.lang.OutOfMemoryError e) {
                      AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : "+e.toString());
                      bm = null;
                  }
                  if (bm != null) {
                      bitmapCache = new SoftReference<Bitmap>(bm);
                  }
                }
              AppLog.logWarning("SmartChat:ImageAttachmentModel", "Exit getMmsImage return bitmap:" + bm);
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "getMmsImage decode error!");
            bm = null;
        }
        return bm;
    }

    /**
     * File-path variant used when no provider answered: it stores the URI, measures bounds from
     * its path, and decodes with no validity check here; createThumbnailBitmapForUri itself
     * rejects non-positive bounds.
     */
    private Bitmap getMmsImageFromUri(Uri uri, Context context) {
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Enter getMmsImagefromUri");
        Bitmap bm = null;
        this.uri = uri;
        decodeBoundsInfoForUri(uri, context, null);
        bm = bitmapCache.get();
        if (bm == null) {
            try {
                bm = createThumbnailBitmapForUri(this.uri, context, null);
            } catch (java.lang.OutOfMemoryError e) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : "+e.toString());
                bm = null;
            }
            if (bm != null) {
                bitmapCache = new SoftReference<Bitmap>(bm);
            }
        }
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit getMmsImagefromUri return bitmap:" + bm);
        return bm;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    /**
     * Resolver-based decode. Zero or -1 bounds return null at once, and the cached bitmap is
     * reused when the soft reference still holds one.
     */
    private Bitmap getBitmapFromUri(Uri uri, Context context) {
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "getBitmapFromUri : uri : "+uri);
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "imageUri : "+this.uri);
        Bitmap bm = null;
        decodeBoundsInfo(uri, context);
        bm = bitmapCache.get();
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "bm : "+bm);
        if ((this.width != -1) && (this.height != -1)) {
            if ((this.width == 0) && (this.height == 0)) {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "decode error!");
                return null;
            } else if (bm == null) {
                try {
                    bm = createThumbnailBitmap(uri, context);
                } catch (java.lang.OutOfMemoryError e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : "+e.toString());
                    bm = null;
                }
                if (bm != null) {
                    bitmapCache = new SoftReference<Bitmap>(bm);
                }
            }
            AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit getBitmapFromUri return bitmap:" + bm);
        } else {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "decode error!");
            bm = null;
        }
        return bm;
    }

    /**
     * Depends on a bounds pass having set width and height: they are copied into outWidth and
     * outHeight so calculateInSampleSize works from the raw size without reading the stream twice.
     * The stream is then decoded once with that sample size, and null comes back when the stream
     * is null or not an image.
     */
    private Bitmap createBitmapFromStream(InputStream io, int reqWidth, int reqHeight) {
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Enter createBitmapFromStream mWidth : "+width
            +" mHeight: "+height+" reqWidth: "+reqWidth+" reqHeight: "+reqHeight);
        Bitmap bitmap = null;
    if (io != null) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.outHeight = height;
        opts.outWidth = width;
        opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
        opts.inJustDecodeBounds = false;
        // Purgeable and input-shareable decoding lets older platforms drop and re-decode the pixel
        // memory; newer platforms ignore these flags.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try {
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "io.available() : "+io.available());
        } catch (IOException e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "IOException Caught");
        }
        bitmap = BitmapFactory.decodeStream(io, null, opts);
    } else {
        AppLog.logTrace("SmartChat:ImageAttachmentModel", "createBitmapFromStream : io is null");
    }
        return bitmap;
    }

    /**
     * Opens the file at the URI's path or, when the URI is null, at filePath. If the file is
     * missing it falls back to the resolver on the field uri. It then targets a size that fits the
     * device-scaled screen while keeping the aspect ratio.
     */
    private Bitmap createThumbnailBitmapForUri(Uri theUri, Context context, String filePath) {
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Enter createThumbnailBitmapForUri uri : " + theUri);
        Bitmap bitmap = null;
        InputStream io = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        File mContentPath = null;
        try {
            if (theUri != null) {
                String absolutePath = theUri.getPath();
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "absolutePath : "+absolutePath);
                mContentPath =  new File(absolutePath);
                io = new FileInputStream(mContentPath);
            } else {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "filePath: "+filePath);
                mContentPath =  new File(filePath);
                io = new FileInputStream(mContentPath);
            }
        } catch (FileNotFoundException e) {
            try {
                io = context.getContentResolver().openInputStream(getUri());
            } catch (FileNotFoundException e1) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "createThumbnailBitmapForUri : FileNotFoundException : "+e.toString());
                return null;
            }
        } catch (java.lang.OutOfMemoryError e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : "+e.toString());
            return null;
        } finally {

            int mWidth = TelephonyUtils.getDeviceScaledWidth(context);
            int mHeight = TelephonyUtils.getDeviceScaledHeight(context);
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "mWidth : " + this.width + " mHeight: " + this.height);
            // Stops before the aspect computation, which divides by these values, when the bounds
            // pass failed or never ran.
            if (this.width <= 0 || this.height <= 0) {
                AppLog.logDebug("SmartChat:ImageAttachmentModel", "Either width or height or both are <= zero");
                return null;
            }
            // Keeps the aspect ratio by fixing the longer side to the device dimension. For
            // example, with a device width of 720 and a 4000x3000 image, the required height
            // becomes 3000*720/4000 = 540, so the request is 720x540.
            if(this.width > this.height) {
                mHeight = this.height * mWidth / this.width;
            } else {
                mWidth = this.width * mHeight / this.height;
            }
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "reqWidth : "+mWidth+" reqHeight: "+mHeight);

            // Final call to get the thumbnail bitmap
            bitmap = createBitmapFromStream(io, mWidth, mHeight);

            AppLog.logWarning("SmartChat:ImageAttachmentModel", "bitmap : " + bitmap);

            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "createThumbnailBitmapForUri : IOException : "+e.toString());
                }
            }
        }
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit createThumbnailBitmapForUri : bitmap : " + bitmap);
        return bitmap;
    }
    /**
     * Resolver-based thumbnail decode. It opens the stream once, derives the required size from
     * the device-scaled dimensions in the same aspect-preserving way, and always closes the stream
     * in finally.
     */
    private Bitmap createThumbnailBitmap(Uri mUri, Context context) {
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Enter createThumbnailBitmap uri : " + mUri);
        Bitmap bitmap = null;
        InputStream io = null;
        try {
            io = context.getContentResolver().openInputStream(mUri);
            int mWidth = TelephonyUtils.getDeviceScaledWidth(context);
            int mHeight = TelephonyUtils.getDeviceScaledHeight(context);
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "mWidth : " + this.width + " mHeight: " + this.height);

            // Getting the scaled height and width
            if (this.width > this.height) {
                // Assumes width and height are positive; the callers check this first, since a
                // zero here would divide by zero.
                mHeight = this.height * mWidth / this.width;
            } else {
                mWidth = this.width * mHeight / this.height;
            }
            // Final call to get the thumbnail bitmap
            bitmap = createBitmapFromStream(io, mWidth, mHeight);
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "bitmap : " + bitmap);
        } catch (FileNotFoundException e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "createThumbnailBitmap : FileNotFoundException : "+e.toString());
            return null;
        } catch (java.lang.OutOfMemoryError e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : "+e.toString());
            return null;
        } finally {
            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "createThumbnailBitmap : IOException : "+e.toString());
                }
            }
        }
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit createThumbnailBitmap");
        return bitmap;
    }

    /**
     * Bounds-only pass that sets the width and height fields. From API 19 it reads the resolved
     * file path, and if that file is missing it falls back to the resolver; below API 19 it uses
     * the resolver directly. If no stream can be opened, the fields keep their previous values.
     */
    private void decodeBoundsInfo(Uri mUri, Context context) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        if (mUri != null) {
            InputStream input = null;
            File mContentPath = null;
            try {
                try {
                    if (TelephonyUtils.isSdkAtLeast19()) {
                        String absolutePath = getFilePath(context, mUri);
                        mContentPath =  new File(absolutePath);
                        input = new FileInputStream(mContentPath);
                    } else {
                        input = context.getContentResolver().openInputStream(mUri);
                    }
                    if (input == null) {
                        return;
                    }
                } catch (FileNotFoundException e) {
                    try {
                        input = context.getContentResolver().openInputStream(mUri);
                    } catch (Exception e1) {
                        AppLog.logVerbose("SmartChat:ImageAttachmentModel", "decodeBoundsInfo : FileNotFoundException : "+e.toString());
                    }
                    if (input == null) {
                        return;
                    }
                }
                // With inJustDecodeBounds set, no pixels are allocated; only outWidth and
                // outHeight are filled, and both are -1 if the data is not a decodable image.
                BitmapFactory.decodeStream(input, null, opt);
                this.width = opt.outWidth;
                this.height = opt.outHeight;
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "mWidth : " + this.width);
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "mHeight : " + this.height);
                input.close();
            } catch (IOException e) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "decodeBoundsInfo : IOException : "+e.toString());
                return;
            }
        } else {
            AppLog.logTrace("SmartChat:ImageAttachmentModel", "decodeBoundsInfo : mUri is null");
        }
    }

    /**
     * Picks a decoder subsample factor from the ratios of raw to requested size, rounded. For
     * example, a 2000x1000 image requested at 1000x600 gives a height ratio of round(1.67) = 2 and
     * a width ratio of 2, so the result is 2. An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Enter calculateInSampleSize : reqWidth: "+reqWidth+" reqHeight: "+reqHeight);
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio ? heightRatio : widthRatio);
        }
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "Exit calculateInSampleSize : inSampleSize: "+inSampleSize);
        return inSampleSize;
    }

    /**
     * File-path version of the bounds pass: it uses the URI's path, or filePath when the URI is
     * null, and falls back to the resolver on the field uri. The measurement sits in finally, so
     * it also runs after the resolver fallback succeeds.
     */
    private void decodeBoundsInfoForUri(Uri theUri, Context context, String filePath) {
        InputStream io = null;
        File mContentPath = null;
        try {
            if (theUri != null) {
                String absolutePath = theUri.getPath();
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "absolutePath : "+absolutePath);
                mContentPath =  new File(absolutePath);
                io = new FileInputStream(mContentPath);
            } else {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "filePath: "+filePath);
                mContentPath =  new File(filePath);
                io = new FileInputStream(mContentPath);
            }
        } catch (FileNotFoundException e) {
            try {
                io = context.getContentResolver().openInputStream(getUri());
            } catch (FileNotFoundException e1) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "decodeBoundsInfo : FileNotFoundException : "+e.toString());
                return;
            }
        } finally {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            // If every open failed, io is null here; the decode then reports no image, and width
            // and height end up -1.
            BitmapFactory.decodeStream(io, null, ops);
            this.width = ops.outWidth;
            this.height = ops.outHeight;
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "mWidth : " + this.width);
            AppLog.logWarning("SmartChat:ImageAttachmentModel", "mHeight : " + this.height);

            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "decodeBoundsInfoForUri : IOException : "+e.toString());
                }
            }
        }
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getContentType() {
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Return getAttachmentContentType : "+this.contentType);
        return this.contentType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Writes the image to destFile. With resize, it writes the MMS-limited JPEG and throws
     * AppException when none fits. Without resize, it copies the bytes unchanged when no rotation
     * is needed, or re-encodes them rotated as JPEG at quality 100. A missing source or
     * destination becomes AppException; other I/O errors are only logged.
     */
    public void copyFile(Context context, Uri uri, File destFile, boolean resize) throws AppException {
        InputStream in = null;
        OutputStream out = null;
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "copyFile :  FilePath :" + destFile);
        try {
            ContentResolver cr = context.getContentResolver();
            out = new FileOutputStream(destFile);
 
            byte[] buf = new byte[1024];
      
            if (resize) {
                // getResizedImageData returns null when the image cannot be decoded or cannot be
                // compressed under the limit; both cases are reported to the caller as an
                // exception rather than writing an empty file.
                byte[] imageByteArray = getResizedImageData(uri, context);
                if (imageByteArray == null) {
                    throw new AppException("Image cannot be resized");
                }
              if (imageByteArray.length == 0) {
                  throw new AppException(" Image cannot be resized");
              }
              out.write(imageByteArray);
            } else {
                int rotationDegree = getImageOrientation(context, uri, getFilePath(context, uri));
                in = cr.openInputStream(uri);
                // A zero angle covers both upright images and a failed EXIF read, so the source
                // bytes, including their own metadata, are copied in 1 KB chunks.
                if(rotationDegree<=0){
                    //no need to rotate while copying (image is already upright) , or error in rotation
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } else {
                    // Re-encoding drops the original EXIF data, so the written file is upright and
                    // no longer carries an orientation tag that would rotate it a second time.
                    Bitmap myBitmap = BitmapFactory.decodeStream(in, null, null);
                    Bitmap rotatedBitmap = getRotatedImage2(myBitmap, rotationDegree);
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    rotatedBitmap.recycle();
                }
           }
            AppLog.logDebug("SmartChat:ImageAttachmentModel", "File copied output filesize : ");
        } catch (FileNotFoundException ex) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", ex.getMessage() + " in the specified directory.");
            throw new AppException(ex.getMessage());
        } catch (IOException e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage());
                }
            }
            if (out != null) {

                try {
                    out.close();
                } catch (IOException e) {

                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage());
                }
            }
        }
    }
    /**
     * Copy from bitmap to the file
     *
     * @param bm
     *            The bitmapsrc
     * @param dstFile
     *            The destination file
     */
    public static void copyBitmapToFile(final Bitmap bm, File dstFile) {
        // Compresses the bitmap as a JPEG at full quality into dstFile. A file that cannot be
        // opened is only logged, so callers must cope with the file being missing.
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Enter copyBitmapToFile");
        OutputStream fout = null;
        try {
            // Open output stream to the temp file
            fout = new FileOutputStream(dstFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        } catch (FileNotFoundException e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "Unable to copy file");
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage() + e);
                }
            }
            AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit copyBitmapToFile");
        }
    }

    /**
     * Produces JPEG bytes that fit the MMS size limit. It subsamples the source to about 800 px,
     * writes and re-decodes a temp file so it can scale exactly to at most 800 on the longer side,
     * applies EXIF rotation, and then lowers the JPEG quality step by step. It returns null on any
     * failure or if even the lowest quality is too large.
     */
    private byte[] getResizedImageData(Uri uri, Context context) {
        AppLog.logDebug("SmartChat:ImageAttachmentModel", "Enter getResizedImageData");
        InputStream input = null;
        // Get bounds of image
        decodeBoundsInfo(uri, context);
        //Get scaled Bitmap
        Bitmap b = getScaledBitmap(uri, context);
        if (b != null) {
            final int imageWidth = b.getWidth();
            final int imageHeight = b.getHeight();
            try {
                // Write the scaled bitmap to a temp file and decode it again from there
                File fileSource = new File("/data/data/" + AppContext.getPackageName() + "/files/MMSAttachment/temp" + System.currentTimeMillis());
                copyBitmapToFile(b, fileSource);
                input = new FileInputStream(fileSource);
                int targetImageWidth = imageWidth;
                int targetImageHeight = imageHeight;
                int targetWidthHeight = 800;
                // Resize resolution to lower than targetWidthHeight
                if (imageWidth > targetWidthHeight || imageHeight > targetWidthHeight) {
                    if (imageWidth > imageHeight) {
                        targetImageHeight = targetWidthHeight * imageHeight
                                / imageWidth;
                        targetImageWidth = targetWidthHeight;

                    } else {
                        targetImageWidth = targetWidthHeight * imageWidth
                                / imageHeight;
                        targetImageHeight = targetWidthHeight;
                    }
                }
                int mmsMaxFileSize = 0;
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " default width : " + targetWidthHeight + " default height : " + targetWidthHeight);
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight);
                int attempt = 0;
                int mQuality[] = qualities;
                int rotationDegree = getImageOrientation(context, uri, getFilePath(context, uri));
                int quality = mQuality[0];
                int qualityIndex = 1;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                // inDensity and inTargetDensity make the decoder scale by target/source along the
                // longer side. For example, 800/1000 turns 1000x750 into 800x600 while decoding.
                if (targetImageWidth > targetImageHeight) {
                    options.inDensity = imageWidth;
                    options.inTargetDensity = targetImageWidth;
                } else {
                    options.inDensity = imageHeight;
                    options.inTargetDensity = targetImageHeight;
                }
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                try {
                    Bitmap srcBit = null;
                    // Decode the temp file
                    srcBit = BitmapFactory.decodeStream(input, null, options);
                    AppLog.logWarning("SmartChat:ImageAttachmentModel", "b.getWidth() : " + srcBit.getWidth()+ " b.getHeight() : " + srcBit.getHeight());
                    if (fileSource != null)  fileSource.delete();
                    // Rotate the bitmap
                    Bitmap bitmap = getRotatedImage2(srcBit, rotationDegree);
                    mmsMaxFileSize = PrefsConfig.Mms.MmsLimits.getMmsMaxFileSize();
                    // The configured limit is in kilobytes; for example, 300 becomes a 307200-byte
                    // ceiling.
                    final int mMaxFileSizeInBytes = mmsMaxFileSize*1024;
                    AppLog.logDebug("SmartChat:ImageAttachmentModel", "mmsMaxFileSize : " + mMaxFileSizeInBytes);
                    // Get JPEG image byte array no larger than the MMS size limit
                    ByteArrayOutputStream os;
                    // Tries the qualities 100, 70, 50, 30 and 10 in order. Each pass compresses at
                    // the current quality and steps down only if that output was too big. The
                    // fifth attempt, at quality 10, ends the loop whatever its size, so there are
                    // at most five encodes.
                    while (true) {
                      os = new ByteArrayOutputStream();
                      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                      int jpgFileSize = (os == null) ? 0 : os.size();
                      AppLog.logDebug("SmartChat:ImageAttachmentModel", "getResizedImageData: attempt : " + attempt + " jpgFileSize : " + jpgFileSize + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight + " quality : " + quality);
                      if ((jpgFileSize > mMaxFileSizeInBytes) && (quality > 10)) {
                            quality = mQuality[qualityIndex];
                          qualityIndex++;
                      }
                      attempt++;
                      if (((os == null) || (os.size() > mMaxFileSizeInBytes)) && (attempt <= 4)) {
                          continue;
                      }else {
                          break;
                      }
                    }
                    bitmap.recycle();
                    if(os != null) {
                        AppLog.logWarning("SmartChat:ImageAttachmentModel", "getResizedImageData: return os(outstream) with size " + os.size());
                    }
                    // Only output within the limit is returned; after all steps, an image that is
                    // still too large gives null, which copyFile turns into an AppException.
                    if ((os != null) && (os.size() <= mMaxFileSizeInBytes)) {
                        return os.toByteArray();
                    } else {
                        // Unable to compress the image data below the MMS size limit
                        return null;
                    }
                } catch (java.lang.OutOfMemoryError e) {
                    AppLog.logTrace("SmartChat:ImageAttachmentModel", "getResizedImageData - image too big (OutOfMemoryError)");
                }
            } catch (FileNotFoundException e) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "FileNotFoundException " + e.getMessage() + e);
            } catch (java.lang.OutOfMemoryError t) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", "java.lang.OutOfMemoryError " + t.getMessage() + t);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage() + e);
                    }
                }
                AppLog.logDebug("SmartChat:ImageAttachmentModel", "Exit getResizedImageData");
            }
        }
        return null;
    }

    /**
     * Chooses a power-of-two subsample from the width and height fields so that the decoded bitmap
     * stays near 800 px without going far below it. For example, 4000x3000 moves from 1 to 2 to 4
     * and stops when halving 1000 would drop under 800, so the image decodes at about 1000x750.
     */
    private Bitmap getScaledBitmap(Uri uri, Context context) {
        InputStream input = null;
        int scaleFactor = 1;
        int targetWidthHeight = 800;
        while (((this.width / scaleFactor) > targetWidthHeight) || ((this.height / scaleFactor) > targetWidthHeight)) {
            AppLog.logDebug("SmartChat:ImageAttachmentModel", "getResizedImageData:  outWidth / scaleFactor =" + (this.width / scaleFactor) + " outHeight / scaleFactor= " + (this.height / scaleFactor));

            // This check stops the doubling once another halving of the longer side would fall
            // below 800, so the decode stays above the later exact scaling target.
            if ((((this.width / scaleFactor) > (this.height / scaleFactor) ? (this.width / scaleFactor) / 2 - targetWidthHeight
                    : (this.height / scaleFactor) / 2 - targetWidthHeight) < 0))
                break;
            scaleFactor *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;

        Bitmap bm = null;
        try {
			AppLog.logDebug("SmartChat:ImageAttachmentModel", "getScaledBitmap uri :" + uri);
			// For two listed manufacturers, and only for the media-documents, docs-storage and
			// photos-content URIs, a persistable read grant is taken before opening the stream;
			// every other device and URI opens the stream directly.
			if ((android.os.Build.MANUFACTURER.equalsIgnoreCase("GIONEE") || android.os.Build.MANUFACTURER
					.equalsIgnoreCase("INTEX"))
					&& (uri.toString().contains("content://com.android.providers.media.documents/document/")
					|| uri.toString().contains("content://com.google.android.apps.docs.storage/") || uri
					.toString().contains("content://com.google.android.apps.photos.content/"))) {
				AppLog.logWarning(
						"SmartChat:ImageAttachmentModel",
						"The image is from Gallery/Google Drive/Google Pictures.Persistable permission granted for Gionee and Intex ");
				context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			input = context.getContentResolver().openInputStream(uri);
			bm = BitmapFactory.decodeStream(input, null, options);
		} catch (FileNotFoundException e) {
			AppLog.logVerbose("SmartChat:ImageAttachmentModel", "FileNotFoundException in getScaledBitmap");
		} catch (OutOfMemoryError ex) {
			AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError in getScaledBitmap");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					AppLog.logVerbose("SmartChat:ImageAttachmentModel", "Exception in getScaledBitmap: input.close");
				}
			}
		}
		return bm;
	}

	/**
	 * Rotates a copy of src by the given clockwise angle around the origin, with filtering. At 90
	 * or 270 degrees the output dimensions swap; src is not recycled here.
	 */
	private Bitmap getRotatedImage2(Bitmap src, int rotation) {
		AppLog.logDebug("SmartChat:ImageAttachmentModel", "getRotatedImage()");
		int imageWidth = src.getWidth();
		int imageHeight = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		AppLog.logWarning("SmartChat:ImageAttachmentModel", "Image Width : " + imageWidth + " Image Height : "
				+ imageHeight);
		return Bitmap.createBitmap(src, 0, 0, imageWidth, imageHeight, matrix, true);
	}

    public void setContentType(String mimeType) {
        this.contentType = mimeType;
    }
 
    /**
     * Resolves a URI to a filesystem path for ExifInterface and FileInputStream. From API 19,
     * document URIs are handled by provider: external storage, downloads and media each map
     * through their own lookup. Plain content and file URIs are handled directly. Whatever is
     * still null falls back to a MediaStore images lookup by document id.
     */
    public static String getFilePath(Context context, Uri uri) {
        String filePath = null;
        if (TelephonyUtils.isSdkAtLeast19() && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // External-storage document ids have the form "volume:relative/path", for example
                // "primary:DCIM/a.jpg". Only the primary volume is mapped, to the external storage
                // root plus that relative path.
                final String[] split = docId.split(":");
                final String type = split[0];
               if ("primary".equalsIgnoreCase(type)) {
                    File storageDir = Environment.getExternalStorageDirectory();
                    // The relative part is joined to the storage root only if it resolves inside
                    // that root after canonicalisation, so a path such as "../x" yields no path
                    // here.
                    if (isInsideDirectory(storageDir, split[1])) {
                        return storageDir + "/" + split[1];
                    }
                    AppLog.logWarning("SmartChat:ImageAttachmentModel", "document id outside external storage: " + docId);
                }
            }else if (isDownloadsUri(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                try {
                    // Download document ids are numeric row ids appended to the public downloads
                    // URI; a non-numeric id is logged and left for the fallback below.
                    final Uri contentUri = ContentUris.withAppendedId(
                    		Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "non-numeric downloads id: " + id);
                }
            } else if (isMediaUri(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "enter in media document type: "+type);
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                
                // Media document ids have the form "type:rowId"; the type picks the MediaStore
                // table, and the row id is looked up by _id. An unknown type leaves contentUri
                // null.
                filePath = getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For photos-content and docs-storage URIs the last path segment is returned as
                // the path, with no lookup.
                if (isGooglePhotosUri(uri) || isGoogleDriveUri(uri)) {
                    return uri.getLastPathSegment();
                }
                return getDataColumn(context, uri, null, null);
            } 
        } else {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "In content section, authority: "+uri.getAuthority());
                if (isGooglePhotosUri(uri) || isGoogleDriveUri(uri)) {
                    return uri.getLastPathSegment();
                }
                filePath = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "In file section");
                filePath = uri.getPath();
            }
        }
        // Fall back to a MediaStore lookup by document id.
    	AppLog.logWarning("SmartChat:ImageAttachmentModel", "URI value before new api: "+uri.toString());
        // An empty string from getRealPathFromURI is returned as it is, so callers can get ""
        // instead of null when nothing is found.
        if (filePath == null) {
            filePath = getRealPathFromURI(context, uri);
        }
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "filePath : "+filePath);
        return filePath;
    }
   
    /**
     * Compares canonical paths, which resolves ".." and symbolic links, and accepts the base
     * itself or anything under it. Adding the separator stops "/sdcard0" from counting as inside
     * "/sdcard". An I/O error counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, String relativePath) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, relativePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", "isInsideDirectory : IOException : " + e.toString());
            return false;
        }
    }

    /**
     * File-path thumbnail route used from API 19. It resolves the path, measures bounds from that
     * file, and decodes only when the soft cache is empty. A URI with no resolvable path returns
     * null without touching the width and height fields.
     */
    private Bitmap getImageThumbnail(Context context, Uri uri) {

        Bitmap thumbnail = null;
        String filePath = getFilePath(context, uri);
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "getImageThumbnail filePath" + filePath);
        if (filePath != null) {
            decodeBoundsInfoForUri(null, context, filePath);
            thumbnail = bitmapCache.get();
            if (thumbnail == null) {
                try {
                    thumbnail = createThumbnailBitmapForUri(null, context, filePath);
                } catch (java.lang.OutOfMemoryError e) {
                    AppLog.logVerbose("SmartChat:ImageAttachmentModel", "OutOfMemoryError : " + e.toString());
                }
                if (thumbnail != null) {
                    bitmapCache = new SoftReference<Bitmap>(thumbnail);
                }
            }
        }
        return thumbnail;
    }
  
    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
 
    public static boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    
    public static boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Unlike the other authority checks, this one matches on a substring, and it calls
     * getAuthority directly, so it needs a URI that has an authority.
     */
    public static boolean isGoogleDriveUri(Uri uri) {
        boolean condition =  uri.getAuthority().contains("com.google.android.apps.docs.storage");
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "isGoogleDriveUri: "+condition);
        return condition;
    }

    /**
     * Queries only the "_data" column and returns the first row's value. It returns null when
     * there is no cursor, no row or no such column, or when the query throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(column);
                AppLog.logWarning("SmartChat:ImageAttachmentModel", " column_index: "+column_index);
                if (column_index >= 0)
                    return cursor.getString(column_index);
            }
        } catch (Exception ex) {
            AppLog.logVerbose("SmartChat:ImageAttachmentModel", ex.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Last-resort lookup: it splits a document id at ':' and searches the MediaStore images table
     * for that _ID. The result is "" rather than null when the URI is not a document URI or when
     * no row matches.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String id = DocumentsContract.isDocumentUri(context, contentUri) ? DocumentsContract.getDocumentId(contentUri) : null;
        String filePath = "";
        if (id != null) {
            try {
                AppLog.logWarning("SmartChat:ImageAttachmentModel", "getRealPathFromURI wholeId : "+ id);
                String wholeID = id;
                String[] splits = wholeID.split(":");
                String idpart =  splits[ 1 ];
                String[] column = { MediaStore.Images.Media.DATA };
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                        column, sel, new String[]{ idpart }, null);
                if (null != cursor) {
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    AppLog.logWarning("SmartChat:ImageAttachmentModel", "getRealPathFromURI  column index : "+ columnIndex);
                    if (cursor.moveToFirst()) {
                        // A column index of -1 here would make getString fail; the result then
                        // relies on the provider returning the DATA column it was asked for.
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            } catch (IllegalArgumentException e) {
                AppLog.logVerbose("SmartChat:ImageAttachmentModel", e.getMessage() + ". Invalid URI");
            }
        }
        AppLog.logWarning("SmartChat:ImageAttachmentModel", "getRealPathFromURI filePath : "+filePath);
        return filePath;
    }

}
