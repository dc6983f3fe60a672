/*
 * Runs the game content provider through the real ContentResolver, checking what insert, query,
 * update, delete and bulkInsert return and which change notifications each sends. A small
 * ContentObserver subclass records every notified URI, so a test counts notifications by the
 * list's size. Observers are registered after any setup inserts, so those inserts aren't counted.
 * Row counts assume each test starts with an empty player table. The error test checks that SQL
 * failures reach the caller and leave rows intact, that a failing batch is rolled back, and that
 * unknown URIs throw.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    /**
     * The player table URI; item and update URIs in the tests are derived from this name.
     */
    private static final Uri PLAYER = GameContentProvider.getUri("player");

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void insertReturnsRowUriAndQueryReturnsRow() {
        Observer observer = observe(PLAYER, false);

        // The returned URI ends in the new row id, which is 1 because the table starts empty.
        Uri inserted = resolver.insert(PLAYER, player(null, "p1"));

        assertEquals("content://com.pelnenix.appDykuEhK3ss.game.provider/game/player/1", inserted.toString());
        // One insert gives exactly one notification to an observer of the exact table URI.
        assertEquals(1, observer.changes.size());
        // The item URI's id is not a filter: the caller's selection is.
        Uri item = ContentUris.withAppendedId(PLAYER, 99);
        try (Cursor cursor = resolver.query(item, null, "oid = ?", new String[]{"p1"}, null)) {
            assertEquals(1, cursor.getCount());
            // The cursor listens on the URI the query was made with, even an item URI.
            assertEquals(item, cursor.getNotificationUri());
        }
    }

    @Test
    public void updateOnUpdateUriNotifiesOnlyThatUri() {
        resolver.insert(PLAYER, player(null, "p1"));
        resolver.insert(PLAYER, player(null, "p2"));
        Uri updateUri = GameContentProvider.getUpdateUri("player");
        // This observer also watches descendants of the table URI, yet it receives nothing below,
        // so the update notifies only the update URI.
        Observer tableObserver = observe(PLAYER, true);
        Observer updateObserver = observe(updateUri, false);

        ContentValues values = new ContentValues();
        values.put("data", "x");
        // With no selection, the update reaches both rows and returns 2.
        assertEquals(2, resolver.update(updateUri, values, null, null));

        assertEquals(1, updateObserver.changes.size());
        assertTrue(tableObserver.changes.isEmpty());
        // Both rows now hold data x, so the update really wrote and didn't only notify.
        try (Cursor cursor = resolver.query(PLAYER, null, "data = ?", new String[]{"x"}, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void deleteReturnsCountAndNotifies() {
        resolver.insert(PLAYER, player(null, "p1"));
        resolver.insert(PLAYER, player(null, "p2"));
        Observer observer = observe(PLAYER, false);

        // Only the row with oid p1 matches, so the count is 1, followed by one notification.
        assertEquals(1, resolver.delete(PLAYER, "oid = ?", new String[]{"p1"}));

        assertEquals(1, observer.changes.size());
    }

    @Test
    public void bulkInsertAddsAllRowsWithOneNotification() {
        Observer observer = observe(PLAYER, false);

        // Three rows through bulkInsert give a single notification, not one per row.
        assertEquals(3, resolver.bulkInsert(PLAYER, new ContentValues[]{player(null, "a"), player(null, "b"), player(null, "c")}));

        assertEquals(1, observer.changes.size());
        assertEquals(3, count(PLAYER));
    }

    @Test
    public void getTypeKnowsOnlyUpdateUris() {
        // Only update URIs have a type, named after their table; the plain table URI gives null.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(PLAYER));
    }

    @Test
    public void errorPaths() {
        // A database error in delete reaches the caller and deletes nothing.
        resolver.insert(PLAYER, player(null, "p1"));
        try {
            // The unknown column makes SQLite fail; the count below shows p1 survived.
            resolver.delete(PLAYER, "missing_column = 1", null);
            fail("expected the database error to throw");
        } catch (RuntimeException expected) {
            // expected
        }
        assertEquals(1, count(PLAYER));

        // A failing row rolls back the whole batch and reaches the caller.
        try {
            // Both rows force _id 10, so the second breaks the primary key. The count staying at 1
            // shows row a was rolled back as well.
            resolver.bulkInsert(PLAYER, new ContentValues[]{player(10L, "a"), player(10L, "b")});
            fail("expected the repeated _id to throw");
        } catch (RuntimeException expected) {
            // expected
        }
        assertEquals(1, count(PLAYER));

        // Unknown URIs throw before the database is touched.
        Uri unknown = Uri.parse("content://com.pelnenix.appDykuEhK3ss.game.provider/game/unknown/");
        // The try sits inside the loop, so each call must throw on its own and one failure can't
        // hide the other.
        for (Runnable call : new Runnable[]{
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, player(null, "p"))}) {
            try {
                call.run();
                fail("expected IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }

    /**
     * Leaves _id out unless given, so SQLite assigns it; the error test passes one to force a
     * duplicate.
     */
    private static ContentValues player(Long id, String oid) {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("_id", id);
        }
        values.put("oid", oid);
        return values;
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private Observer observe(Uri uri, boolean descendants) {
        Observer observer = new Observer();
        resolver.registerContentObserver(uri, descendants, observer);
        return observer;
    }

    private static class Observer extends ContentObserver {
        final List<Uri> changes = new ArrayList<>();

        Observer() {
            // A null Handler makes onChange run on the notifying thread, so changes is filled as
            // notifications are sent.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            changes.add(uri);
        }
    }
}
