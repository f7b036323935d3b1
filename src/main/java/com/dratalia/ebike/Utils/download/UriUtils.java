/*
 * Turns a uri into a file path: file uris give their path directly, and any other uri is queried
 * for its MediaStore data column.
 */
package com.dratalia.ebike.Utils.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * The file behind a file:// uri, or the _data column of a content:// uri; null when the
     * provider doesn't tell.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, so an empty result gives null; the finally block closes
            // the cursor on every path, including when getString throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
