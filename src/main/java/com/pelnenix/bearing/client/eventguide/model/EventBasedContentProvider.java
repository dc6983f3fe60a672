/*
 * Maps content URIs onto one SQLite table in the event guide database, with subclasses naming the
 * table and its oid column. Query, update and delete build their WHERE clause from the URI: the
 * first path segment filters event_oid, and a third segment filters oid. The caller's selection is
 * ANDed after these filters, and its arguments follow the URI's. Insert stamps the row with the
 * URI's event oid and answers with a URI ending in the row's oid. Writes that change rows notify
 * the URI they were given.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.db.EventGuideDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A provider of one table whose rows belong to events. Its URIs are content://authority/eventOid/path,
 * for the event's rows, and content://authority/eventOid/path/oid, for the single row of that oid.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

    private static final String EVENT_OID_COLUMN = "event_oid";

    private EventGuideDatabaseHelper database;

    public abstract String getTableName();

    public abstract String getOidColumn();

    /**
     * Builds the URI for all of one event's rows; appending an oid gives one row's URI, as insert
     * does.
     */
    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        database = new EventGuideDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(getTableName(), projection, getWhere(uri, selection),
                getWhereArgs(uri, selectionArgs), null, null, sortOrder);
        // Makes the cursor listen on this URI, so the notifications sent by the write methods
        // below can make it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        ContentValues row = new ContentValues(values);
        // The event oid always comes from the path and overwrites any event_oid in values; the
        // copy made above leaves the caller's values untouched.
        row.put(EVENT_OID_COLUMN, segments.get(0));
        // insert returns -1 on failure; then nothing is notified and the caller gets null.
        if (database.getWritableDatabase().insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
                .appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(getTableName(), values, getWhere(uri, selection),
                getWhereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(getTableName(), getWhere(uri, selection),
                getWhereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Limits the caller's selection to the URI's event, and to its oid when the URI names one.
     */
    private String getWhere(Uri uri, String selection) {
        String where = EVENT_OID_COLUMN + " = ?";
        // Segments are eventOid, path and an optional oid, so more than two segments means the URI
        // names a single row.
        if (uri.getPathSegments().size() > 2) {
            where += " AND " + getOidColumn() + " = ?";
        }
        // The parentheses stop an OR in the caller's selection from escaping the event filter.
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments());
        // Drops the path segment, leaving the event oid and any oid in the order of getWhere's
        // placeholders, with caller arguments after them. Example: e1/httpRetry/r1 with args [x]
        // gives [e1, r1, x].
        args.remove(1);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
