/*
 * Holds the content URIs for log data: a root authority URI, plus session and application URIs
 * that each append one path segment to it.
 */
package com.cyvivan.sdk.log;

import android.net.Uri;
import android.provider.BaseColumns;

public class LogContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.cyvivan.sdk.log");

    public static final class SessionColumns implements BaseColumns {
        public static final Uri SESSION_URI = Uri.withAppendedPath(CONTENT_URI, "session");
    }

    public static final class ApplicationColumns implements BaseColumns {
        public static final Uri APPLICATION_URI = Uri.withAppendedPath(CONTENT_URI, "application");
    }
}
