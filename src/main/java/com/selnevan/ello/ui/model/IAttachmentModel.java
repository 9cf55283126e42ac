/*
 * Describes a parcelable attachment by URI and content type, with default accessors that forward
 * to one another.
 */
package com.selnevan.ello.ui.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

/**
 * An attachment of a message: its content type, where its data is, and a picture of it. Image
 * models give a bitmap, the others a thumbnail; each serves as the other.
 */
public interface IAttachmentModel extends Parcelable {

	Uri getUri();

	String getContentType();

	/**
	 * Implementations must override getThumbnail or getBitmap, because each default otherwise
	 * calls the other endlessly.
	 */
	default Bitmap getThumbnail() {
		return getBitmap();
	}

	default Bitmap getBitmap() {
		return getThumbnail();
	}

	default Uri getAttachmentUri() {
		return getUri();
	}
}
