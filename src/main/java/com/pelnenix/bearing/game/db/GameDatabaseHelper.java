/*
 * Gives every name in TABLES the same schema: an autoincrement _id plus oid and data text columns.
 * Each table therefore stores its records as data text keyed by oid. The open helper is built once
 * per GameDatabaseHelper, and each request for the database is wrapped in a new holder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database, creating its tables on first use, and hands it out in a holder.
 */
public class GameDatabaseHelper {

    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * A name added here reaches only newly created files, since onCreate runs once per file and
     * onUpgrade is empty.
     */
    private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions",
            "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, data TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // SQLiteOpenHelper hands back the same open database on repeated calls, so every holder
        // from one helper shares that connection.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
