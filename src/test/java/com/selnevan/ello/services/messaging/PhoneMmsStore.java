package com.selnevan.ello.services.messaging;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Test double of the phone's MMS store (content://mms), which Robolectric does not have: messages
 * (content://mms, content://mms/<id>), their addresses (content://mms/<id>/addr) and parts
 * (content://mms/<id>/part, content://mms/part, content://mms/part/<id>).
 */
public class PhoneMmsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty and
        // nothing outlives it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, m_type INTEGER, sub TEXT, ct_l TEXT, m_size INTEGER, exp INTEGER, locked INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
        return true;
    }

    /** The table a uri names (pdu, addr or part), or null for one the store does not answer. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("part")) {
            return "part";
        }
        return !first.isEmpty() && !first.matches("\\d+") ? null : path.size() == 2 ? path.get(1) : "pdu";
    }

    /** The rows a uri picks in its table, joined with the caller's selection. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        // Traces: mms/5 gives "_id = 5", mms/part/7 gives "_id = 7", mms/5/addr gives "msg_id =
        // 5", and mms/5/part gives "mid = 5". mms/part picks nothing, so the caller's selection is
        // used alone; otherwise the result is, for example, "_id = 5 AND (read = 0)".
        String picked = path.isEmpty() ? null : path.get(path.size() - 1).matches("\\d+") ? "_id = " + path.get(path.size() - 1)
                : path.size() == 2 ? (path.get(1).equals("addr") ? "msg_id = " : "mid = ") + path.get(0) : null;
        return picked == null ? selection : selection == null ? picked : picked + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = table(uri);
        // An unknown URI yields a null cursor rather than an exception.
        return table == null ? null : db.query(table, projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        // The message id from the path overwrites any msg_id or mid the caller supplied.
        if (path.size() == 2 && path.get(0).matches("\\d+")) {
            // content://mms/<id>/addr or /part: the row belongs to message <id>
            values.put(table.equals("addr") ? "msg_id" : "mid", Long.parseLong(path.get(0)));
        }
        Uri row = ContentUris.withAppendedId(table.equals("part") ? Uri.parse("content://mms/part") : uri,
                db.insert(table, null, values));
        // as the phone's store does: watchers of the SMS/MMS store hear of the new row
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Notifies the same URI as insert, so watchers of the combined store hear of changes as
        // well as new rows.
        int rows = db.update(table(uri), values, where(uri, selection), args);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
