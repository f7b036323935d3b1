/*
 * Runs the self-update flow end to end. A local UpdateServer serves page scripts, app/version.json
 * and an apk from a temporary folder, and system properties point the app's update and script urls
 * at it. openPageAndWait opens a page from the launch page and lets the five-second update check
 * and its http calls finish; the tests then drive the dialog, the ShadowDownloadManager and a
 * completion broadcast by hand. serve must run before openPageAndWait, because it starts the
 * server and sets the properties that tearDown clears.
 */
package com.dratalia.ebike.services;

import static com.dratalia.ebike.services.Peers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.*;
import android.os.*;

import com.dratalia.ebike.*;
import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import localserver.*;

import okhttp3.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;

/** The app updates itself: version file from the update server, dialog, DownloadManager, installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Package name of the system downloads provider. serve installs it so the app can find it, and
     * one test disables and re-enables it.
     */
    private static final String DOWNLOADS = "com.android.providers.downloads";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's record of what the app enqueued. Tests read requests back by the id the app
     * stored.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    /**
     * folder and server are made by the first serve call in a test and reused by later calls.
     */
    private File folder;
    private UpdateServer server;
    /**
     * Made by the first openPageAndWait and reused, so a second page opens from the same launch
     * page.
     */
    private Activity launchPage;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("ebike.updateUrl");
        System.clearProperty("ebike.jsFilesUrl");
        AppRun.reset();
    }

    /** The update server serves the pages, the version file and the apk; the phone has its downloads provider. */
    private void serve(int versionCode, String pkg) throws Exception {
        // Only the first call builds the folder, server, provider and properties. Every call
        // rewrites version.json, so a test can change the offered version between pages.
        if (server == null) {
            folder = Files.createTempDirectory("updates").toFile();
            new File(folder, "app").mkdir();
            for (String page : new String[]{"map", "phoneLogin"}) {
                // The file names match the page strings passed to openURL below, plus a _2.js
                // suffix.
                Files.write(new File(folder, "XC_ebike.example.com'&~" + page + "'&~" + page + "$$1.0.0_2.js").toPath(), "new Vue({})".getBytes());
            }
            // Serves the build's target/app.ap_ as ebike-release.apk. Files.copy throws if it has
            // not been built.
            Files.copy(Paths.get("target/app.ap_"), new File(folder, "ebike-release.apk").toPath());
            server = UpdateServer.start(folder);
            System.setProperty("ebike.updateUrl", server.baseUrl());
            System.setProperty("ebike.jsFilesUrl", server.baseUrl());
            shadowOf(app.getPackageManager()).installPackage(Peers.packageInfo(DOWNLOADS));
            // as on a device: the public Download folder lies in the external storage directory
            ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Download").getParentFile().toPath());
            // Answers the app's query on a download uri with one row holding that request's
            // destination path, looked up by the id at the end of the uri. An id the
            // DownloadManager no longer holds gives an empty cursor.
            Peers.provider("downloads", (uri, projection, args) -> {
                DownloadManager.Request request = downloads.getRequest(ContentUris.parseId(uri));
                MatrixCursor cursor = new MatrixCursor(projection);
                if (request != null) {
                    cursor.addRow(new Object[]{shadowOf(request).getDestination().getPath()});
                }
                return cursor;
            });
        }
        // The tests show that versionCode 97 and 150 bring the dialog and 96 does not, and that
        // another apkPkg shows nothing even at 200.
        Files.write(new File(folder, "app/version.json").toPath(), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1.1\",\"apkPkg\":\""
                + pkg + "\",\"apkUrl\":\"" + server.baseUrl() + "/ebike-release.apk\"}").getBytes());
    }

    /** From the app's start the launch page opens `page`; five seconds later its update check runs. */
    private void openPageAndWait(String page) {
        // Launch and the permission answer happen once, so a second call only opens another page.
        if (launchPage == null) {
            launchPage = AppRun.launch();
            AppRun.answerPermissions(true);
        }
        AppRun.call(launchPage, "event", "openURL", "ebike.example.com'&~" + page + "'&~" + page + "$$1.0.0", "{}", true, false);
        Intent[] open = new Intent[1];
        // The page activity is started asynchronously, so the test waits for its intent before
        // starting it by hand.
        AppRun.waitFor(() -> (open[0] = started(component("WXPageActivity"))) != null);
        AppRun.start(WXPageActivity.class, open[0]);
        // Advancing the main looper by five seconds fires the delayed update check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dispatcher http = HttpDownloader.getClient().dispatcher();
        // Waits until the shared OkHttp client has no running or queued calls, so the version file
        // has arrived before idle lets the app act on it.
        AppRun.waitFor(() -> http.runningCallsCount() + http.queuedCallsCount() == 0);
        AppRun.idle();
    }

    private static AlertDialog updateDialog() {
        // The title check makes sure the latest dialog is the update dialog and not some other
        // one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void tapUpdateNow(AlertDialog dialog) {
        assertEquals("现在更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private long storedDownloadId() {
        // The app keeps its current download id here; -1 means none was ever stored.
        return app.getSharedPreferences("download_sp", Context.MODE_PRIVATE).getLong("download_id", -1);
    }

    /** The system's download service fetches the url to the destination, then broadcasts completion. */
    private void completeDownload(long id) throws Exception {
        // Copies the request's uri over real http into its destination and marks it successful
        // before broadcasting, so the app's completion receiver finds a finished file.
        DownloadManager.Request request = downloads.getRequest(id);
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
        openPageAndWait("map");
        assertNotNull(started(component("DexterActivity")));
        AppRun.answerPermissions(true);
        AlertDialog dialog = updateDialog();

        tapUpdateNow(dialog);
        // A second tap while the first download is pending must not enqueue another request.
        tapUpdateNow(dialog); // still pending: nothing new is enqueued
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(storedDownloadId());
        assertEquals(server.baseUrl() + "/ebike-release.apk", shadowOf(request).getUri().toString());
        assertEquals("新版本下载", shadowOf(request).getTitle().toString());

        completeDownload(storedDownloadId());
        // A valid apk leads to a view intent with the file provider uri, the package archive type
        // and a read grant, which the installer needs to open the file.
        Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("content://com.dratalia.ebike.fileprovider/download/ebike-release.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void disabledDownloadsOrAnInvalidApkOnThePhoneLoginPage() throws Exception {
        serve(150, "com.example.ebike");
        // With the provider disabled, the tap shows a toast and opens the provider's app details
        // settings instead of enqueuing anything.
        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        openPageAndWait("phoneLogin");
        assertNotNull(started(component("DexterActivity")));
        AppRun.answerPermissions(false);
        AlertDialog dialog = updateDialog();

        tapUpdateNow(dialog);
        assertEquals("系统下载组件已停用，请先启用", ShadowToast.getTextOfLatestToast());
        Intent settings = started(i -> "android.settings.APPLICATION_DETAILS_SETTINGS".equals(i.getAction()));
        assertEquals(Uri.parse("package:" + DOWNLOADS), settings.getData());
        assertEquals(0, downloads.getRequestCount());

        app.getPackageManager().setApplicationEnabledSetting(DOWNLOADS, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // The served apk becomes an HTML error page, so the finished download is not a valid apk:
        // no install intent follows and the app removes the request.
        Files.write(new File(folder, "ebike-release.apk").toPath(), "<html>502 Bad Gateway</html>".getBytes());
        tapUpdateNow(dialog);
        long id = storedDownloadId();
        completeDownload(id);
        assertNull(started(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertNull(downloads.getRequest(id));

        // Because the old request was removed, the tap enqueues a new one with a new id; the count
        // is 1 because only the new request remains.
        tapUpdateNow(dialog); // the removed download is fetched anew
        assertEquals(1, downloads.getRequestCount());
        assertNotEquals(id, storedDownloadId());
    }

    @Test
    public void anOlderVersionOrAnotherPackageShowsNothing() throws Exception {
        serve(96, "com.example.ebike");
        openPageAndWait("map");
        assertNotNull(started(component("DexterActivity")));
        AppRun.answerPermissions(true);
        assertNull(ShadowDialog.getLatestDialog());

        // For another package, not even the permission request starts, so no dialog follows.
        serve(200, "com.other.ebike");
        openPageAndWait("phoneLogin");
        assertNull(started(component("DexterActivity")));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
