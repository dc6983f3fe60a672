/*
 * Opens the event guide's SQLite file at version 1 and creates its only table the first time the
 * file is made.
 */
package com.pelnenix.bearing.client.eventguide.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event guide's database, created on first use with the http_retry table.
 */
public class EventGuideDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "event_guide.db";
    private static final int DATABASE_VERSION = 1;

    public EventGuideDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row records an event oid, the row's own oid, and the url, method and body of a
        // request. Nothing makes oid unique, so repeated oids are stored as separate rows.
        db.execSQL("CREATE TABLE http_retry (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_oid TEXT, oid TEXT,"
                + " url TEXT, method TEXT, body TEXT)");
    }

    /**
     * Does nothing, so raising DATABASE_VERSION would leave the existing table exactly as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
