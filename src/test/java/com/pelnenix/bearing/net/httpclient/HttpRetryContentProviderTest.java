/*
 * Exercises the HTTP retry provider through the ContentResolver, checking that inserted rows come
 * back. It also checks that every read and write is confined to the event in the URI and, on item
 * URIs, to one oid.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void insertAndQueryRowsOfAnEvent() {
        // An event-level URI for e1, with no oid segment.
        Uri event = HttpRetryContentProvider.getUri("e1").build();

        Uri inserted = resolver.insert(event, retry("r1", "https://example.com/a"));

        // The returned URI ends in the oid value r1, not a numeric row id.
        assertEquals("content://com.pelnenix.appDykuEhK3ss.httpretry.provider/e1/httpRetry/r1", inserted.toString());
        try (Cursor cursor = resolver.query(event, new String[]{"url"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals("https://example.com/a", cursor.getString(0));
        }
    }

    @Test
    public void rowsAreScopedToTheirEventAndOid() {
        Uri e1 = HttpRetryContentProvider.getUri("e1").build();
        Uri e2 = HttpRetryContentProvider.getUri("e2").build();
        resolver.insert(e1, retry("r1", "a"));
        resolver.insert(e1, retry("r2", "b"));
        resolver.insert(e2, retry("r1", "c"));
        // Both events hold an r1, so this item URI must match only e1's row.
        Uri item = HttpRetryContentProvider.getUri("e1").appendPath("r1").build();

        assertEquals(2, count(e1, null));
        assertEquals(1, count(e2, null));
        // Two rows share oid r1, but the event filter leaves just one.
        assertEquals(1, count(item, null));
        ContentValues values = new ContentValues();
        values.put("method", "PUT");
        // Only e1's r1 changes; the count under e2 below shows its r1 kept POST.
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals(1, count(e1, "method = 'PUT'"));
        assertEquals(0, count(e2, "method = 'PUT'"));
        // Deleting the item removes one row of e1 and leaves e2's row in place.
        assertEquals(1, resolver.delete(item, null, null));
        assertEquals(1, count(e1, null));
        assertEquals(1, count(e2, null));
    }

    /**
     * Method starts as POST so the update to PUT can be told apart. No event_oid is set, because
     * the provider takes it from the URI.
     */
    private static ContentValues retry(String oid, String url) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", url);
        values.put("method", "POST");
        return values;
    }

    private int count(Uri uri, String selection) {
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }
}
