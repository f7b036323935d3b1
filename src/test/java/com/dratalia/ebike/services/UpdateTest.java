package com.dratalia.ebike.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import localserver.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Predicate;

/** The app updates itself: version file from the update server, dialog, DownloadManager, installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private final Context app = RuntimeEnvironment.getApplication();
    private File folder;
    private UpdateServer server;
    private Activity launchPage;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("ebike.updateUrl");
        System.clearProperty("ebike.jsFilesUrl");
        AppRun.reset();
    }

    /** The update server: page bundles, the app's version file and its apk. */
    private void serve(int versionCode, String pkg) throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("updates").toFile();
            new File(folder, "app").mkdir();
            for (String page : new String[]{"map", "phoneLogin"}) {
                Files.write(new File(folder, "XC_ebike.example.com'&~" + page + "'&~" + page + "$$1.0.0_2.js").toPath(),
                        "new Vue({ el: '#root' })".getBytes(StandardCharsets.UTF_8));
            }
            Files.copy(Paths.get("target/app.ap_"), new File(folder, "ebike-release.apk").toPath());
            server = UpdateServer.start(folder);
            System.setProperty("ebike.updateUrl", server.baseUrl());
            System.setProperty("ebike.jsFilesUrl", server.baseUrl());
        }
        Files.write(new File(folder, "app/version.json").toPath(), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1.1." + versionCode
                + "\",\"apkPkg\":\"" + pkg + "\",\"apkUrl\":\"" + server.baseUrl() + "/ebike-release.apk\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The phone's system: downloads provider installed, external storage laid out as on a device. */
    private void phone() {
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = DOWNLOADS;
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = DOWNLOADS;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Robolectric.setupContentProvider(Downloads.class, "downloads");
    }

    /** From the app's start the launch page opens `page`; five seconds later the update check runs. */
    private void openPageAndWait(String page) {
        if (launchPage == null) {
            launchPage = AppRun.launch();
            AppRun.answerPermissions(true);
        }
        AppRun.call(launchPage, "event", "openURL", "ebike.example.com'&~" + page + "'&~" + page + "$$1.0.0", "{}", true, false);
        Intent open = next(i -> i.getComponent() != null && i.getComponent().getClassName().equals(WXPageActivity.class.getName()));
        AppRun.start(WXPageActivity.class, open);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppRun.waitFor(() -> HttpDownloader.getClient().dispatcher().runningCallsCount() + HttpDownloader.getClient().dispatcher().queuedCallsCount() == 0);
        AppRun.idle();
    }

    private Intent next(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        AppRun.waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(i) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Intent startedNow(Predicate<Intent> wanted) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (wanted.test(i)) {
                return i;
            }
        }
        return null;
    }

    private boolean dexterAsked() {
        return startedNow(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("DexterActivity")) != null;
    }

    private AlertDialog updateDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("现在更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private static void tap(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private long storedDownloadId() {
        return app.getSharedPreferences("download_sp", Context.MODE_PRIVATE).getLong("download_id", -1);
    }

    /** The system's download service fetches the request's url to its destination and says it is done. */
    private void completeDownload(long id) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        File dest = new File(shadowOf(request).getDestination().getPath());
        dest.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppRun.idle();
    }

    @Test
    public void newerVersionOnTheMapPageIsDownloadedAndInstalled() throws Exception {
        serve(97, "com.example.ebike");
        phone();
        openPageAndWait("map");
        assertTrue(dexterAsked());
        AppRun.answerPermissions(true);
        AlertDialog dialog = updateDialog();

        tap(dialog);
        tap(dialog); // still pending: nothing new is enqueued
        assertEquals(1, downloads().getRequestCount());
        long id = storedDownloadId();
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals(server.baseUrl() + "/ebike-release.apk", shadowOf(request).getUri().toString());
        assertEquals("新版本下载", shadowOf(request).getTitle().toString());

        completeDownload(id);
        Intent install = next(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("content://com.dratalia.ebike.fileprovider/download/ebike-release.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void disabledDownloadsOrAnInvalidApkOnThePhoneLoginPage() throws Exception {
        serve(150, "com.example.ebike");
        phone();
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        openPageAndWait("phoneLogin");
        assertTrue(dexterAsked());
        AppRun.answerPermissions(false);
        AlertDialog dialog = updateDialog();

        tap(dialog);
        assertEquals("系统下载组件已停用，请先启用", ShadowToast.getTextOfLatestToast());
        Intent settings = next(i -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()));
        assertEquals(Uri.parse("package:" + DOWNLOADS), settings.getData());
        assertEquals(0, downloads().getRequestCount());

        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        Files.write(new File(folder, "ebike-release.apk").toPath(), "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8));
        tap(dialog);
        long id = storedDownloadId();
        completeDownload(id);
        assertNull(startedNow(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertNull(downloads().getRequest(id));

        tap(dialog); // the removed download is fetched anew
        assertEquals(1, downloads().getRequestCount());
        assertFalse(id == storedDownloadId());
    }

    @Test
    public void anOlderVersionOrAnotherPackageShowsNothing() throws Exception {
        serve(96, "com.example.ebike");
        phone();
        openPageAndWait("map");
        assertTrue(dexterAsked());
        AppRun.answerPermissions(true);
        assertNull(ShadowDialog.getLatestDialog());

        serve(200, "com.other.ebike");
        openPageAndWait("phoneLogin");
        assertFalse(dexterAsked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The system's downloads provider: a download's `_data` is its local file. */
    public static class Downloads extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = shadowOf(dm).getRequest(ContentUris.parseId(uri));
            if (request == null) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{shadowOf(request).getDestination().getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
