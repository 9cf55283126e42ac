/*
 * Logs a cursor's column names, then each row's values, as comma-separated info lines, with
 * warnings for a null or empty cursor. Errors are logged rather than thrown. Afterwards, an open
 * cursor is moved back to its first row, so the caller can read it from the start.
 */
package com.ixvolia.android.callhelpers;

import android.database.Cursor;

import com.ixvolia.android.incallui.InCallLogger;

/**
 * Dump cursor contents
 */
public class CursorDumper {
	public static void dump(String className, Cursor cursor) {
		if (cursor == null) {
			InCallLogger.getInstance().warn(className, "Null cursor");
			return;
		}

		try {
			if (cursor.moveToFirst()) {
				String[] columns = cursor.getColumnNames();
				StringBuilder sl = new StringBuilder();
				for (String col : columns) {
					sl.append(col).append(", ");
				}
				InCallLogger.getInstance().info(className, sl.toString());
				do {
					sl = new StringBuilder();
					for (String col : columns) {
						// Each value is read as a string. For example, columns _id and name with a
						// row of 5 and "x" log "5, x, ", trailing separator included.
						sl.append(cursor.getString(cursor.getColumnIndex(col)))
								.append(", ");
					}
					InCallLogger.getInstance().info(className, sl.toString());
				} while (cursor.moveToNext());
			} else {
				InCallLogger.getInstance().warn(className, "Empty cursor");
			}
		} catch (Exception e) {
			InCallLogger.getInstance().error(className, e.toString());
		} finally {
			// The cursor is only repositioned here and never closed; closing it is left to the
			// caller.
			if (!cursor.isClosed()) {
				cursor.moveToFirst();
			}
		}
	}
}
