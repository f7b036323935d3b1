/*
 * Helpers around downloading and installing an apk. They store the download id, check that the
 * system download component is enabled and open its settings when it is not, then validate the apk
 * and hand it to the installer.
 */
package com.dratalia.ebike.Utils.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;

public class DownloadUtils {
    /**
     * One fixed key, so saving a new id replaces the previous one.
     */
    private static final String DOWNLOAD_ID_KEY = "download_id";
    private static final String DOWNLOADS_PACKAGE = "com.android.providers.downloads";

    public static void saveDownloadId(Context context, long downloadId) {
        DownloadPrefs.getInstance(context).putLong(DOWNLOAD_ID_KEY, downloadId);
    }

    /**
     * -1 when no download has been started.
     */
    public static long getStoredDownloadId(Context context) {
        return DownloadPrefs.getInstance(context).getLong(DOWNLOAD_ID_KEY, -1L);
    }

    /**
     * The system's download component can be turned off by the user; DownloadManager then fails.
     */
    public static boolean isDownloadComponentEnabled(Context context) {
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException when the package is
            // absent, which counts as not enabled.
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOADS_PACKAGE);
            // DEFAULT and ENABLED both count as enabled; only the three disabled states return
            // false.
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static void openDownloadSettings(Context context) {
        // Opens the download component's details page, where the user can turn it back on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + DOWNLOADS_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An apk the package manager can read.
     */
    public static boolean isApkValid(Context context, String filePath) {
        // Cheap checks run first: null, then an existing regular file. Only then does the package
        // manager parse it, returning null for a file that is not a readable apk.
        return filePath != null && new File(filePath).isFile()
                && context.getPackageManager().getPackageArchiveInfo(filePath, 0) != null;
    }

    /**
     * Hands the apk to the system installer through the app's file provider.
     */
    public static void installApk(Context context, String filePath) {
        // The authority must match a provider declared with this package name plus
        // ".fileprovider"; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; the new-task flag allows a
        // context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
