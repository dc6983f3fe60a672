/*
 * Binds the event-based provider base to the http_retry table, keyed by its oid column, and builds
 * per-event URIs under its own authority using the "httpRetry" segment.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    private static final String CONTENT_URI_BASE = "com.pelnenix.appDykuEhK3ss.httpretry.provider";
    public static Uri.Builder getUri(String eventOid) {
        return HttpRetryContentProvider.getUri(CONTENT_URI_BASE, eventOid, "httpRetry");
    }

	@Override
    public String getTableName() {
        return "http_retry";
    }
	
	@Override
	public String getOidColumn() {
		return "oid";
	}
}
