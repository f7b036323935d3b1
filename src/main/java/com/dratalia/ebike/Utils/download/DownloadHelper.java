/*
 * Hands an APK download to the system DownloadManager and looks it up later by id. startDownload
 * turns a DownloadRequest into a DownloadManager.Request, enqueues it and records the returned id
 * through DownloadUtils. The other methods use that id to find the finished file's Uri and the
 * current status. One DownloadManager is fetched on first use and kept for every later call.
 */
package com.dratalia.ebike.Utils.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

class DownloadHelper {
    private static DownloadHelper instance;
    private DownloadManager downloadManager;

    private DownloadHelper() {
    }

    /**
     * Created on the first call and reused afterwards, so every caller shares the cached
     * DownloadManager.
     */
    static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    long startDownload(DownloadRequest request) {
        Uri uri = Uri.parse(request.getUrl());
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        downloadRequest.setAllowedNetworkTypes(request.getAllowedNetworkTypes());
        downloadRequest.setAllowedOverRoaming(request.isAllowedOverRoaming());
        if (request.isMediaScanEnabled()) {
            downloadRequest.allowScanningByMediaScanner();
        }
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadRequest.setVisibleInDownloadsUi(request.isVisibleInDownloadsUi());
        // Every download is written to the same fixed file name in the public Downloads directory,
        // whatever the URL.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ebike-release.apk");
        downloadRequest.setTitle(request.getTitle());
        downloadRequest.setDescription(request.getDescription());
        // The id is stored before it is returned, so a later startDownload can find this download
        // again.
        long downloadId = getDownloadManager(request.getContext()).enqueue(downloadRequest);
        DownloadUtils.saveDownloadId(request.getContext(), downloadId);
        return downloadId;
    }

    public DownloadManager getDownloadManager(Context context){
        if (downloadManager == null) {
            // Uses the application context so the cached manager does not keep the caller's
            // Activity alive.
            Context appContext = context.getApplicationContext();
            downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        return downloadManager;
    }
    public Uri getDownloadUri(Context context, long downloadId) {
        // Returns null while the download has not completed successfully, and callers check for
        // that.
        return getDownloadManager(context).getUriForDownloadedFile(downloadId);
    }
    public int getDownloadStatus(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = getDownloadManager(context).query(query);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Only the first row is read, because filtering by one id yields at most one
                    // row.
                    return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                c.close();
            }
        }
        // -1 means there was no cursor or no row for the id, and UpdateManager treats it as an
        // unknown download.
        return -1;
    }

}
