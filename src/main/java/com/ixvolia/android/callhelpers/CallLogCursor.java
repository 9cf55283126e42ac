/*
 * Wraps a call-log query that returns at most one row and exposes its columns through typed
 * getters. queryLatest builds the cursor; callers move it onto the row, such as with moveToFirst,
 * before calling the getters.
 */
package com.ixvolia.android.callhelpers;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

/**
 * CallLog cursor to query the most recent entry
 */
public class CallLogCursor extends CursorWrapper{
	/**
	 * The getters read by position, so this order sets their indexes: _ID is 0 through DURATION at
	 * 6, and reordering entries means updating each getter.
	 */
	private static final String[] PROJECTION = {
		Calls._ID,
		Calls.CACHED_NAME,
		Calls.CACHED_NUMBER_TYPE,
		Calls.CACHED_NUMBER_LABEL,
		Calls.NUMBER,
		Calls.TYPE,
		Calls.DURATION
	};
	
	public static CallLogCursor queryLatest(Context context) {
		// Appending " LIMIT 1" to the default sort order keeps only the first row, the newest
		// call.
		Cursor c = context.getContentResolver().query(
			CallLog.Calls.CONTENT_URI,
			PROJECTION,
			null,
			null,
			Calls.DEFAULT_SORT_ORDER + " LIMIT 1"
		);
		return new CallLogCursor(c);
	}
	
	private Cursor cursor;
	
	public CallLogCursor(Cursor cursor) {
		super(cursor);
		// The getters read from this reference.
		this.cursor = getWrappedCursor();
	}
	public long getId() {
		return cursor.getLong(0);
	}
	public String getName() {
		return cursor.getString(1);
	}
	public int getNumberType() {
		return cursor.getInt(2);
	}
	public String getNumberLabel() {
		return cursor.getString(3);
	}
	public String getNumber() {
		return cursor.getString(4);
	}
	public int getType() {
		return cursor.getInt(5);
	}
	public long getDuration() {
		return cursor.getLong(6);
	}
}
