/*
 * Stores long values in a private SharedPreferences file through one shared instance bound to the
 * application context. putLong returns the instance so writes can be chained.
 */
package com.dratalia.ebike.Utils.download;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadPrefs {
    private final static String FILE_NAME = "download_sp";

    private SharedPreferences prefs;
    private static DownloadPrefs instance;

    public static synchronized DownloadPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadPrefs(context.getApplicationContext());
        }

        return instance;
    }

    private DownloadPrefs(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, Long defaultValue) {
        // defaultValue is unboxed here, so it must not be null.
        return prefs.getLong(key, defaultValue);
    }

    public DownloadPrefs putLong(String key, long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key,value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getLong already sees the new value.
        edit.apply();
        return this;
    }

}
