/*
 * Pairs an Android Context with a Uri returned for logs.
 */
package com.cyvivan.sdk.log;

import android.content.Context;
import android.net.Uri;

public interface LogConfig {
    Context getContext();

    Uri getLogUri();
}
