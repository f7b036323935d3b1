/*
 * Checks a server for a newer APK, then downloads and installs it. checkForUpdate fetches the
 * version JSON and validates it, and after Dexter's permission check it calls showUpdateDialog.
 * That method posts a dialog to the main thread, and its button builds a DownloadRequest for
 * startDownload. startDownload reuses or discards a download recorded earlier, or else enqueues a
 * new one through DownloadHelper. It then registers a receiver that installs the file when the
 * system reports completion. The shared context must be set first through init or setContext, and
 * it must be an Activity, because the permission and dialog code casts it.
 */
package com.dratalia.ebike.Utils.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.HttpDownloader;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UpdateManager {
    private static UpdateManager instance;
    /**
     * Used to register the completion receiver, and cast to Activity for the permission check and
     * the dialog.
     */
    private Context context;
    /**
     * At most one completion receiver is registered at a time; the field is null when none is.
     */
    private BroadcastReceiver receiver;
    private boolean autoInstall = false;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance(){
        if (instance == null) {
            instance = new UpdateManager();
        }
        return  instance;
    }

    /**
     * 日志开关
     */
    public UpdateManager setLoggingEnabled(boolean enable) {
        // The switch lives in the shared Logger, so it affects every Logger user.
        Logger.getInstance().setEnabled(enable);
        return this;
    }

    /**
     *  初始化
     */
    public void init(Context context) {
        if (TextUtils.isEmpty("")) {
            setContext(context);
        }
    }

    /**
     *  开始下载
     */
    public void startDownload(DownloadRequest request) {
        // When the system download component is disabled, the user is told and sent to its
        // settings, and nothing is queued.
        if (!DownloadUtils.isDownloadComponentEnabled(request.getContext())) {
            Toast.makeText(request.getContext(), R.string.system_download_component_disable, Toast.LENGTH_SHORT).show();
            DownloadUtils.openDownloadSettings(request.getContext());
            return;
        }
        // -1 means no earlier download was recorded, and the code goes straight to a fresh
        // download.
        long downloadId = DownloadUtils.getStoredDownloadId(request.getContext());
        Logger.getInstance().debug("local download id is " + downloadId);
        if (downloadId != -1L) {
            int status = DownloadHelper.getInstance().getDownloadStatus(request.getContext(), downloadId);
            // For example, a stored id whose status is RUNNING returns here, so a second copy is
            // not queued. FAILED or not found falls through to a new download. SUCCESSFUL installs
            // the existing file unless it is no longer a valid APK.
            switch (status) {
                case -1:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = STATUS_UN_FIND");
                    break;
                case DownloadManager.STATUS_PAUSED:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = STATUS_PAUSED");
                    return;
                case DownloadManager.STATUS_PENDING:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = STATUS_PENDING");
                    return;
                case DownloadManager.STATUS_RUNNING:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = STATUS_RUNNING");
                    return;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = STATUS_SUCCESSFUL");
                    if (installIfDownloaded(request, downloadId)) {
                        return;
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    Logger.getInstance().debug("download failed " + downloadId);
                    break;
                // Any other status returns without starting a download.
                default:
                    Logger.getInstance().debug("downloadId=" + downloadId + " ,status = " + status);
                    return;
            }
        }
        startDownloadAndRegister(request);
    }

    /**
     *  安装，当下载完成时。
     */
    private boolean installIfDownloaded(DownloadRequest request, long downloadId) {
        DownloadHelper helper = DownloadHelper.getInstance();
        // A null Uri means the download has not finished successfully, so nothing is installed and
        // false is returned.
        Uri uri = helper.getDownloadUri(request.getContext(), downloadId);
        if (uri != null) {
            String filePath = UriUtils.getFilePathFromUri(context, uri);
            // An invalid file's entry is removed from DownloadManager, and returning false lets
            // startDownload queue a fresh copy.
            if (DownloadUtils.isApkValid(request.getContext(), filePath)) {
                Logger.getInstance().debug("start install UI");
                DownloadUtils.installApk(request.getContext(), filePath);
                return true;
            } else { // apk is invalid
                // remove old
                helper.getDownloadManager(request.getContext()).remove(downloadId);
            }
        }
        return false;
    }

    /**
     *  开始下载
     */
    private void startDownloadAndRegister(DownloadRequest request) {
        // The download is enqueued first because the receiver must capture the new id to recognise
        // its completion.
        long downloadId = DownloadHelper.getInstance().startDownload(request);
        Logger.getInstance().debug("apk download start, downloadId is " + downloadId);
        registerDownloadReceiver(request, downloadId);
    }

    /**
     *  注册广播
     */
    private void registerDownloadReceiver(DownloadRequest request, long downloadId) {
        // Without a context no receiver is registered, so the finished file is not installed
        // automatically.
        if (request == null || context == null) return;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Drops any earlier receiver first, so completions of older downloads no longer trigger an
        // install.
        unregisterDownloadReceiver();
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // This broadcast arrives for every DownloadManager download. Only the id captured
                // at registration goes on, and -1 is the fallback when the extra is missing.
                long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // check if the broadcast message is for our Enqueued download
                if (completeDownloadId == downloadId) {
                    // Unregistering before the install makes the receiver act at most once per
                    // download.
                    unregisterDownloadReceiver();
                    installIfDownloaded(request, downloadId);
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }


    /**
     *  检查更新
     */
    public void checkForUpdate() {
        // The server's base URL is the system property ebike.updateUrl when set.
        String url = System.getProperty("ebike.updateUrl", "https://ebike-updates.example") + "/app/version.json";
        // Returns silently when the assembled address is not a valid URL.
        if (!URLUtil.isValidUrl(url)) {
            return;
        }
        HttpDownloader.getAsync(url, new Callback() {
            // Network failures are ignored; no retry or message follows.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    // Only status codes from 200 to 399 go on; any other code ends the check
                    // silently.
                    if (response.code() >= 400 || response.code() < 200) {
                        return;
                    }
                } else return;
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    return;
                }
                // string() reads the whole body into memory, and the body cannot be read a second
                // time.
                String body = responseBody.string();
                JSONObject versionData = null;
                // A malformed body leaves versionData null, and the check ends at the null test
                // below.
                try {
                    versionData = JSONObject.parseObject(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (versionData == null) {
                    return;
                }
                // getIntValue gives 0 for a missing versionCode, which the check below rejects.
                int versionCode = versionData.getIntValue("versionCode");
                String apkUrl = versionData.getString("apkUrl");
                String packageName = versionData.getString("apkPkg");
                String versionName = versionData.getString("versionName");

                // The response is used only when its package name matches a fixed value (ignoring
                // case), its version code is positive and it names an APK URL.
                if (!"com.example.ebike".equalsIgnoreCase(packageName) || versionCode <= 0 || TextUtils.isEmpty(apkUrl)) {
                    return;
                }

                VersionInfo versionInfo = new VersionInfo(versionCode, versionName, apkUrl);
                // The context is cast to Activity here, so setContext must have received an
                // Activity before this point.
                Dexter.withActivity((Activity) context)
                        .withPermissions(
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // The dialog is requested whatever the report says about which permissions
                        // were granted.
                        showUpdateDialog(versionInfo);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Toast.makeText(context, R.string.need_storage_permission, Toast.LENGTH_SHORT).show();
                        if (token != null) {
                            // Continuing the token lets Dexter go on to the system permission
                            // prompt after the toast.
                            token.continuePermissionRequest();
                        }
                    }
                }).check();
            }
        });
    }

    public void setContext(Context context) {
        // A null context is ignored, and any earlier context is kept.
        if (context == null) return;
        this.context = context;
    }

    public void setAutoInstall(boolean auto) {
        autoInstall = auto;
    }

    private  void showUpdateDialog(final VersionInfo versionInfo) {
        // Nothing is shown for a missing version, a version code of 96 or below, or a missing or
        // finishing Activity, because a dialog needs a live Activity window.
        if (versionInfo == null || versionInfo.versionCode <= 96 || context == null || ((Activity) context).isFinishing()) {
            return;
        }
        // The dialog is posted to the main looper because it must be built on the UI thread,
        // whichever thread calls this method.
        Handler handler= new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("发现新版本")
                        .setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DownloadRequest request = new DownloadRequest.Builder(context)
                                        .setTitle("新版本下载")
                                        .setUrl(versionInfo.getApkUrl())
                                        .setMediaScanEnabled(true)
                                        .build();

                                // Logging is switched off before the download starts, so the
                                // status debug lines in startDownload are not printed.
                                UpdateManager.getInstance().setLoggingEnabled(false).startDownload(request);
                            }
                        });

                // The dialog is not cancelable and has only the update button, so Back cannot
                // dismiss it.
                builder.setCancelable(false);

                builder.create().show();
            }
        });
    }

    /**
     * Holds the three values read from the version JSON and carries them into the dialog's click
     * handler.
     */
    public static final class VersionInfo {
        public int versionCode;
        public String versionName;
        public String apkUrl;

        public VersionInfo(int versionCode, String versionName, String apkUrl) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
        }

        public String getApkUrl() {
            return apkUrl;
        }
    }

    /**
     * Runs an update check, and needs the context to be set first.
     */
    public void start() {
        if (TextUtils.isEmpty("")) {
            checkForUpdate();
        }
    }
    public void unregisterDownloadReceiver() {
        if (receiver != null && context != null) {
            // Clearing the field makes repeated calls do nothing, since unregistering a receiver
            // that is no longer registered throws.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
