/*
 * Holds a Context and a base Uri; getLogUri appends the encoded path segment "log" to the base,
 * while toString gives the base alone.
 */
package com.cyvivan.sdk.log;

import android.content.Context;
import android.net.Uri;

public class LogConfigImpl implements LogConfig {
    private final Context context;
    final Uri uri;

    LogConfigImpl(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public Uri getLogUri() {
        // Builds a new Uri on each call and leaves the stored base unchanged.
        return uri.buildUpon().appendEncodedPath("log").build();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
