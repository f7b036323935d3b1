/*
 * Static helper whose single method yields a log session's configuration as text.
 */
package com.cyvivan.sdk.log;

import android.content.Context;
import android.net.Uri;

public class Logger {

    /**
     * Returns the log session's base URI as text, the default session URI when uri is null. key
     * and name are not used.
     */
    public static String create(Context context, Uri uri, String key, String name) {
        // A new configuration object is made on every call.
        return new LogConfigImpl(context, uri != null ? uri : LogContract.SessionColumns.SESSION_URI).toString();
    }
}
