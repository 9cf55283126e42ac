/*
 * Creates and removes placeholder raw contacts for callers whose number is private or has no
 * matching contact. insertTemporaryContact2 applies one three-operation batch: a raw contact whose
 * account type is the app's package name and whose account name is the presentation, then a name
 * row and a phone row linked to it. insertPrivateNumberContact2 and findOrInsertCnapContact both
 * feed it, the latter only after a phone lookup finds no match. deleteContact2 takes the raw
 * contact URI that an insert returned.
 */
package com.ixvolia.android.callhelpers;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;

import java.util.ArrayList;

/**
 * Helper class for creating temporary contacts
 *
 */
public class ContactsHelper {
	/**
	 * The constant's name becomes the raw contact's account name. labelResId names the display
	 * string; CNAP carries 0 because its name is supplied by the caller.
	 */
	enum Presentation {
		PRIVATE(R.string.private_num),
		UNKNOWN(R.string.unknown),
		CNAP(0);

		public int labelResId;

		Presentation(int labelResId) {
			this.labelResId = labelResId;
		}
	}

	/**
	 * Inserts empty contact in database, based on the given parameters.
	 *
	 * @param context
	 * @param presentation
	 * @param name
	 * @param phoneNumber
	 * @return uri for the newly created contact, or null if there was an error
	 */
	private static Uri insertTemporaryContact2(Context context, Presentation presentation, String name, String phoneNumber) {
		  InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "insertTemporaryContact() presentationType=" + presentation.name() +
	  			" name: " + name + " phoneNumber: " + phoneNumber);

		Uri contactUri = null;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// The sync-adapter flag goes on the insert URI; deleteContact2 sets the same flag on its
		// URI.
		Uri.Builder builder = android.provider.ContactsContract.RawContacts.CONTENT_URI.buildUpon();
		builder.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true");
		ContentProviderOperation op1 = ContentProviderOperation.newInsert(builder.build())
		  .withValue(RawContacts.ACCOUNT_TYPE, context.getPackageName())
		  .withValue(RawContacts.ACCOUNT_NAME, presentation.name())
		  .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
		  .build();
		operationList.add(op1);

		// Back reference 0 fills RAW_CONTACT_ID with the id created by the operation at batch
		// index 0, so op1 must stay first in the list.
		ContentProviderOperation op2 = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		  .withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
		  .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
		  .withValue(StructuredName.DISPLAY_NAME, name)
		  .build();
		operationList.add(op2);

		// Phone type 0 is the custom type, whose text is taken from LABEL, set here to a single
		// space.
		ContentProviderOperation op3 = ContentProviderOperation.newInsert(Data.CONTENT_URI)
		  .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
		  .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
		  .withValue(Phone.NUMBER, phoneNumber)
		  .withValue(Phone.TYPE, 0)
		  .withValue(Phone.LABEL, " ")
		  .build();
		operationList.add(op3);

		ContentProviderResult[] result = null;
		// Either exception is logged and leaves result null, so the method returns null instead of
		// throwing.
		try {
		  result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (RemoteException e) {
			InCallLogger.getInstance().error("InCallUI:ContactsHelper", "Error inserting temporary contact for " + presentation.name() + " " + e);
		} catch (OperationApplicationException e) {
			InCallLogger.getInstance().error("InCallUI:ContactsHelper", "Error inserting temporary contact for " + presentation.name() + " " + e);
		}

		// result[0] belongs to op1, so the returned URI identifies the new raw contact.
		if (result != null && result.length > 0) {

			InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "Success! rawContact Uri=" + result[0].uri.toString());
			contactUri = result[0].uri;
		} else {

			InCallLogger.getInstance().error("InCallUI:ContactsHelper", "Error inserting temporary contact for " + presentation.name());
		}

		return contactUri;
	}

	/**
	 * Deletes contact in database, based on the given parameters.
	 *
	 * @param context
	 * @param rawContactUriWithId
	 * @return the number of rows deleted
	 */
	public static int deleteContact2(Context context, Uri rawContactUriWithId){

		  // Returns the row count as reported. One row is expected for a single raw contact; any
		  // other count is only logged as a warning.
		  InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "deleteContact() rawContactUriWithId" + rawContactUriWithId.toString());
		  Preconditions.checkNotNull(context, "The argument 'context' cannot be null");
		  Preconditions.checkNotNull(rawContactUriWithId, "The argument 'rawContactUriWithId' cannot be null");

		  Uri.Builder builder = rawContactUriWithId.buildUpon();
		  // With the sync-adapter flag, the provider removes the raw contact outright instead of
		  // only marking it deleted.
		  builder.appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true");

		  int deleteResult = context.getContentResolver().delete(builder.build(), null, null);

		  if (deleteResult == 1) { // We've successfully deleted only one temp contact

			  InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "deleteContact() deleted contact with Uri=" + rawContactUriWithId.toString());

		  } else {

				  InCallLogger.getInstance().warn("InCallUI:ContactsHelper", "deleteContact() deleted an unexpected number of rows rows=" + deleteResult + " for Uri=" + rawContactUriWithId.toString());
		  }

		  return deleteResult;
		}


	public static Uri insertPrivateNumberContact2(Context context) {

		InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "insertPrivateNumberContact()");

		Uri result = null;
		Preconditions.checkNotNull(context, "The argument 'context' cannot be null");
		// Uses the localized private label as the name and a fixed ten-zero number. Each call
		// inserts a new raw contact; no lookup for an existing one is made.
		result = ContactsHelper.insertTemporaryContact2(context, ContactsHelper.Presentation.PRIVATE, context.getString(Presentation.PRIVATE.labelResId), "0000000000");
		return result;
	}

	/**
	 * Returns the new raw contact URI only when an insert happens. It returns null both when a
	 * contact already has the number and on any failure, so callers cannot tell these cases apart.
	 */
	public static Uri findOrInsertCnapContact(Context context, String name, String phoneNumber) {
	String CLASS_NAME = "InCallUI:ContactsHelper";
	  InCallLogger.getInstance().debug("InCallUI:ContactsHelper", "searchAndinsertCnapContact() name=" + name + "  phoneNumber=" + phoneNumber);
	  Preconditions.checkNotNull(context, "The argument 'context' cannot be null");
	  Preconditions.checkArgument(!TextUtils.isEmpty(phoneNumber), "The argument 'name' cannot be null or empty");
	  Preconditions.checkArgument(!TextUtils.isEmpty(phoneNumber), "The argument 'phoneNumber' cannot be null or empty");

	  // Given a caller ID, see if the contact exists in the database
	  Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	  Cursor cursor = null;
	  try {

	  cursor = context.getContentResolver().query(
	        uri,
	        new String[] { PhoneLookup._ID },
	        null,
	        null,
	        null);

	  // Any row means a stored contact already has this number. The cursor is closed before the
	  // batch runs, so it is not held open during the insert.
	  boolean contactExists = (cursor != null && cursor.getCount() > 0);
	  if (cursor != null) {
		  cursor.close();
	  }

	  if (!contactExists) {
		  
		return ContactsHelper.insertTemporaryContact2(context, ContactsHelper.Presentation.CNAP, name, phoneNumber);

	  } else {
	    return null;
	  }
	  } catch (Exception e) {

		  // Query and insert failures end here and return null.
		  InCallLogger.getInstance().error(CLASS_NAME, e.toString());
		  return null;
	  } finally {
	 if (cursor != null)
	 cursor.close();
	  }
	}


}
