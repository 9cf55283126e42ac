package com.selnevan.ello.analytics;

import android.database.Cursor;
import android.net.Uri;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;

public class SmsColumnDumper
{
	private String readSmsColumns()
	{
		/**
		 * Logging the columns and first row of the sms db for debugging
		 */
		Cursor SMSCursor = null;
		AppLog.logDebug(TAG_DBCOL, "Logging Sms");
		try
		{
			// A null cursor from the query fails inside printCursor and lands in the catch below,
			// giving "".
			SMSCursor = AppContext.context.getContentResolver()
					.query(Uri.parse("content://sms/"), null, null, null, null);
			String smsColumns = printCursor(SMSCursor, "content://sms/");
			AppLog.logDebug(TAG_DBCOL, "Sms table is printed");
			return smsColumns;
		} catch (Exception e1)
		{
			AppLog.logVerbose(TAG_DBCOL, e1.toString());
			return "";
		} finally
		{
			if (SMSCursor != null)
			{
				SMSCursor.close();
			}
		}
	}

	public String dumpColumns()
	{
		/**
		 * Logging the columns of the sms db twice, as the SMS and MMS parts, for debugging
		 */
		String smsColumnsFinalString = "SMS =";
		smsColumnsFinalString = smsColumnsFinalString + readSmsColumns();
		AppLog.logDebug(TAG_DBCOL, "smsColumnsFinalString " + smsColumnsFinalString);
		String mmsColumnsFinalString = "MMS =";
		mmsColumnsFinalString = mmsColumnsFinalString + readSmsColumns();
		AppLog.logDebug(TAG_DBCOL, "mmsColumnsFinalString " + mmsColumnsFinalString);
		// For a table with columns _id and body the result is "SMS =|_id|body|;MMS =|_id|body|",
		// since both parts come from the same query.
		smsColumnsFinalString = smsColumnsFinalString + ";" + mmsColumnsFinalString;
		return smsColumnsFinalString;
	}

	private String printCursor(Cursor cur, String uri_string)
	{

		String[] cols = cur.getColumnNames();
		String columnsString = "|";
		// With no columns this returns null, which dumpColumns appends as the text "null".
		if (cols == null || cols.length < 1)
		{
			AppLog.logDebug(TAG_DBCOL, "Could not read columns");
			return null;
		}
		// The row count is only logged; column names are collected only when a first row exists,
		// so an empty table returns just "|".
		AppLog.logWarning(TAG_DBCOL, "total number of rows = " + cur.getCount());
		// only the first row is logged
		if (cur.moveToNext())
		{

			AppLog.logWarning(TAG_DBCOL,
					"------------  " + uri_string + "  row#  " + 0 + " -------------");

			int ncols = cols.length;
			for (int i = 0; i < ncols; ++i)
			{
				String name = cols[i];
				int column_index = cur.getColumnIndex(name);
				// Each column's storage type decides how its first-row value is read and logged;
				// blobs and nulls log only their kind.
				int type = cur.getType(column_index);
				if (Cursor.FIELD_TYPE_INTEGER == type)
				{
					AppLog.logWarning(TAG_DBCOL,
							"type = I " + name + " = " + cur.getInt(column_index));
				} else if (Cursor.FIELD_TYPE_STRING == type)
				{
					AppLog.logWarning(TAG_DBCOL,
							"type = S " + name + " = " + cur.getString(column_index));
				} else if (Cursor.FIELD_TYPE_FLOAT == type)
				{
					AppLog.logWarning(TAG_DBCOL,
							"type = F " + name + " = " + cur.getFloat(column_index));
				} else if (Cursor.FIELD_TYPE_BLOB == type)
				{
					AppLog.logWarning(TAG_DBCOL, "type = B " + name + " is a BLOB");
				} else if (Cursor.FIELD_TYPE_NULL == type)
				{
					AppLog.logWarning(TAG_DBCOL, "type = NULL " + name + " is a NULL");
				}
				// Every column name is appended whatever its type, each followed by a pipe.
				columnsString = columnsString + name + "|";
			}
		}

		return columnsString;
	}

	public static final String TAG_DBCOL = "SmartChat:DatabaseColumn";
}
