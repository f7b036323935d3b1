/*
 * Holds the settings for one download and is created only through the nested Builder. The Builder
 * can set the title, URL and media-scan flag, and every other field keeps its default.
 * DownloadHelper reads each getter when it builds the system request.
 */
package com.dratalia.ebike.Utils.download;

import android.content.Context;

public class DownloadRequest {

    private String title;
    private String description;
    private String url; //下载链接
    private boolean mediaScanEnabled;
    private boolean allowedOverRoaming;
    /**
     * By default the download is shown in the Downloads UI, is not allowed over roaming and is not
     * media-scanned.
     */
    private boolean visibleInDownloadsUi = true;
    /**
     * -1 has every bit set, so every network-type flag passed to DownloadManager is on.
     */
    private int allowedNetworkTypes = -1;

    /**
     * This is always the application context, taken in the Builder's constructor, so a request
     * does not keep an Activity alive.
     */
    private Context context;

    public static class Builder {
        DownloadRequest request;

        public Builder(Context context) {
            this.request = new DownloadRequest(context.getApplicationContext());
        }

        public Builder setTitle(String title) {
            this.request.setTitle(title);
            return this;
        }

        public Builder setMediaScanEnabled(boolean enabled) {
            this.request.mediaScanEnabled = enabled;
            return this;
        }

        /**
         * Returns the same object the Builder keeps editing, so setters called after build still
         * change it.
         */
        public DownloadRequest build() {
            return request;
        }
        public Builder setUrl(String url) {
            this.request.setUrl(url);
            return this;
        }
    }

    private DownloadRequest(Context context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No method here assigns description, so it stays null.
     */
    public String getDescription() {
        return description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVisibleInDownloadsUi() {
        return visibleInDownloadsUi;
    }

    public boolean isMediaScanEnabled() {
        return mediaScanEnabled;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public Context getContext() {
        return context;
    }

    public int getAllowedNetworkTypes() {
        return allowedNetworkTypes;
    }
}
