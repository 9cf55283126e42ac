/*
 * Imitates the phone's SMS store with one in-memory sms table. Before an insert or update,
 * addColumns extends the table with any unknown keys, so the app can write columns the fixed
 * schema lacks. A numeric last path segment picks a single row for query and delete. Update uses
 * the caller's selection only, and only insert notifies watchers.
 */
package com.selnevan.ello.services.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test double of the phone's SMS store (content://sms), which Robolectric does not have: one
 * table whose columns grow with what the app writes.
 */
public class PhoneSmsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, type INTEGER, status INTEGER, read INTEGER, date INTEGER, thread_id INTEGER, locked INTEGER DEFAULT 0)");
        return true;
    }

    private void addColumns(ContentValues values) {
        for (String key : values.keySet()) {
            Cursor c = db.rawQuery("PRAGMA table_info(sms)", null);
            boolean known = false;
            while (c.moveToNext()) {
                known |= c.getString(1).equals(key);
            }
            c.close();
            if (!known) {
                db.execSQL("ALTER TABLE sms ADD COLUMN " + key);
            }
        }
    }

    private static String byId(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        return id != null && id.matches("\\d+") ? "_id = " + id : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String where = byId(uri, selection);
        // The reference comparison passes the caller's arguments only when the caller's own
        // selection is used, since the id clause has no placeholders to fill.
        return db.query("sms", projection, where, where == selection ? args : null, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // as the phone's store does: a row inserted without a date gets the current time
        if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
        addColumns(values);
        Uri row = ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
        // as the phone's store does: its watchers hear of the new row
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        addColumns(values);
        // Unlike query and delete, update takes its rows from the selection alone and does not
        // notify.
        return db.update("sms", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String where = byId(uri, selection);
        return db.delete("sms", where, where == selection ? args : null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
