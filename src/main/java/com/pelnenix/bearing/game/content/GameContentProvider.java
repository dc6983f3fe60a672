/*
 * Maps content URIs under one authority to seven game tables and runs query, insert, update,
 * delete and bulkInsert against the database of a static GameDatabaseHelper that onCreate creates.
 * Each operation first resolves its table through getTableName and the UriMatcher, so an unknown
 * URI fails before the database is touched. The number in an item URI only selects the table and
 * is never added to the selection; callers pass their own where clause. Every operation checks
 * whether the database holder is a plain SQLiteDatabase and, if so, goes through
 * SQLiteInstrumentation. Successful writes call notifyChange on the request URI, which refreshes
 * cursors that query registered on it.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
	
	private static final String TAG = GameContentProvider.class.getSimpleName();
	
	/**
	 * The matcher, getUri and getUpdateUri all build on this authority, so a URI with any other
	 * authority gets NO_MATCH, and getTableName throws for it.
	 */
	private static final String AUTHORITY = "com.pelnenix.appDykuEhK3ss.game.provider";
	
    /**
     * Static, so it is shared by every instance of the provider. It is assigned in onCreate, and
     * every operation uses it, so no call may come before onCreate.
     */
    private static GameDatabaseHelper database;
	
	/**
	 * Codes of the form 1xx cover a whole table, 2xx a single item and 3xx an update path. A table
	 * keeps the same last two digits across all three, so player_progress uses 104, 204 and 304.
	 */
	private static final int ACHIEVEMENTS 				= 100;
	private static final int CATEGORIES   				= 101;
	private static final int GAME_INFO    				= 102;
	private static final int RULE_ACTIONS 				= 103;
	private static final int PLAYER_PROGRESS 			= 104;
	private static final int PLAYER 					= 105;
	private static final int PLAYER_ACTIONS 			= 106;
	
	private static final int ITEM_ACHIEVEMENTS 			= 200;
	private static final int ITEM_CATEGORIES   			= 201;
	private static final int ITEM_GAME_INFO    			= 202;
	private static final int ITEM_RULE_ACTIONS 			= 203;
	private static final int ITEM_PLAYER_PROGRESS 		= 204;
	private static final int ITEM_PLAYER 				= 205;
	private static final int ITEM_PLAYER_ACTIONS 		= 206;
	
	private static final int UPDATE_PLAYER_PROGRESS 	= 304;
	private static final int UPDATE_PLAYER 				= 305;
	
    private static final UriMatcher uriMatcher;
    
    static {
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ITEM_ACHIEVEMENTS);
    	uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), ITEM_CATEGORIES);
    	uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), ITEM_GAME_INFO);
    	uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), ITEM_RULE_ACTIONS);
    	uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), ITEM_PLAYER_PROGRESS);
    	// Only player_progress and player have update paths, and these sit under a separate
    	// "game/update/" prefix. They still resolve to the same tables as the base paths.
    	uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), UPDATE_PLAYER_PROGRESS);
    	uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), ITEM_PLAYER);
    	uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), UPDATE_PLAYER);
    	uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
    	uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), ITEM_PLAYER_ACTIONS);
    }
    
    private static String getBasePath(String tableName) {
    	return "game/" + tableName + "/";
    }
    
    public static Uri getUri(String tableName) {
    	return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(tableName));    	
    }
    
    private static String getItemBasePath(String tableName) {
    	return getBasePath(tableName) + "#";
    }

    private static String getUpdateBasePath(String tableName) {
    	return "game/update/" + tableName + "/";
    }
        
    /**
     * getType returns a type name only for URIs built by this method for player_progress or
     * player.
     */
    public static Uri getUpdateUri(String tableName) {
    	return Uri.parse("content://" + AUTHORITY + "/" + getUpdateBasePath(tableName));    	
    }
	
	@Override
	public boolean onCreate() {
		// Each operation later asks this helper for a writable database.
		database = new GameDatabaseHelper(getContext());
		return false;
	}
	
	// Required method query
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Throws IllegalArgumentException for an unmatched URI.
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();
		Cursor cursor = null;

		// If the holder is a real SQLiteDatabase at runtime, the call goes through
		// SQLiteInstrumentation; otherwise the holder's own method runs. The same split repeats in
		// every operation below.
		if ((Object) db instanceof SQLiteDatabase) {
			cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null,
					null, sortOrder);
		} else {
			cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}

		// The notification URI lets this cursor be told of changes when a later write calls
		// notifyChange on the same URI. getContext can be null, so the resolver check skips this
		// step instead of failing.
		if (cursor != null) {
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				cursor.setNotificationUri(cr, uri);
			}
		}
		return cursor;
	}

	// Required method getType
	@Override
	public String getType(Uri uri) {
		String result = null;
		// Table, item and unmatched URIs all return null here. Only the two update URIs get a type
		// name.
		switch (uriMatcher.match(uri)) {
			case UPDATE_PLAYER_PROGRESS: {
				result = "playerProgressUpdateType";
				break;
			}
			case UPDATE_PLAYER: {
				result = "playerUpdateType";
				break;
			}
			default: {
				result = null;
			}
		}
		return result;
	}

	// Required method insert
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		long rowID = 0;
		if ((Object) db instanceof SQLiteDatabase) {
			rowID = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, initialValues);
		} else {
			rowID = db.insert(tableName, null, initialValues);
		}
		
		Uri retUri = Uri.EMPTY;
		// A negative row id, as SQLiteDatabase.insert returns on error, leaves Uri.EMPTY and sends
		// no notification. Row 7 inserted through a player URI returns .../game/player/7.
		if (rowID >= 0) {
			retUri = ContentUris.withAppendedId(getUri(tableName), rowID);
			notifyChange(uri);
		}
		return retUri;
	}

	// Required method delete
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		int result = 0;
		// Database errors here are logged and rethrown, so the caller sees the failure and no
		// notification is sent.
		try {
			if ((Object) db instanceof SQLiteDatabase) {
				result = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, where, whereArgs);
			} else {
				result = db.delete(tableName, where, whereArgs);
			}
		} catch(Exception e) {
			CCLogger.error(TAG, e.getMessage());
			throw e;
		}
		
		// A delete that matches no rows returns 0 and notifies no one.
		if (result > 0) {
			notifyChange(uri);
		}
		return result;
	}

	// Required method update
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		int result = 0;
		if ((Object) db instanceof SQLiteDatabase) {
			result = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, where, whereArgs);
		} else {
			result = db.update(tableName, values, where, whereArgs);
		}
		
		// As with delete, observers hear of an update only when at least one row changed.
		if (result > 0) {
			notifyChange(uri);
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();
		
		int insertCount = 0;
		// All rows go into one transaction. insertOrThrow throws on a failed row, and the
		// exception passes through the finally block. endTransaction then runs without
		// setTransactionSuccessful, which rolls back every row inserted so far.
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				long newId;
				if ((Object) db instanceof SQLiteDatabase) {
					newId = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, cv);
				} else {
					newId = db.insertOrThrow(tableName, null, cv);
				}
				if (newId < 0) {
					break;
				} else {
					insertCount++;
				}
			}
			if (insertCount >= 0) {		// successful transaction
				db.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			// Runs on both success and exception, so the transaction is always closed.
			db.endTransaction();
		}
		return insertCount;
	}
	
	/* Private Methods */
	
	private String getTableName(Uri uri) {
		String tableName = null;
		// Item and update codes resolve to the same table as their base code; for example,
		// UPDATE_PLAYER gives "player".
		switch (uriMatcher.match(uri)) {
		case PLAYER_PROGRESS:
		case UPDATE_PLAYER_PROGRESS:
		case ITEM_PLAYER_PROGRESS:
        	tableName = "player_progress";
            break;
            
        case PLAYER:
        case UPDATE_PLAYER:
        case ITEM_PLAYER:
        	tableName = "player";
            break;
            
        case PLAYER_ACTIONS:
        case ITEM_PLAYER_ACTIONS:
        	tableName = "player_actions";
            break;	
            
        case ACHIEVEMENTS:
        case ITEM_ACHIEVEMENTS: 
        	tableName = "achievements";
            break;
            
        case CATEGORIES:
        case ITEM_CATEGORIES: 
        	tableName = "categories";
            break;
            
        case GAME_INFO:
        case ITEM_GAME_INFO: 
        	tableName = "game_info";
            break;
            
        case RULE_ACTIONS:
        case ITEM_RULE_ACTIONS: 
        	tableName = "rule_actions";
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
		return tableName;
	}

	/**
	 * getContext is null until the provider is attached. Callers get null and skip the resolver
	 * work.
	 */
	private ContentResolver getContentResolver() {
        if (getContext() == null) {
            return null;
        }

        return getContext().getContentResolver();
	}

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContentResolver();
        if (cr != null) {
            try {
                // A null observer means no observer is left out of the notification.
                // ConcurrentModificationException is swallowed, so a committed write still returns
                // its result.
                cr.notifyChange(uri, null);
            } catch (ConcurrentModificationException e) {
            	// ignore
            }
        }
    }
}
