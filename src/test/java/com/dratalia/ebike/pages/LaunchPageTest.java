/*
 * Covers the launch page's start: rendering the packaged launch bundle, the location permission
 * flow and its settings hint, the viewWillAppear event that fires a second after each resume, and
 * JsFileManager's bundle handling. On launch the manager compares served bundle versions with the
 * current one, downloads and stores only newer ones, and reports each step as an event; on init it
 * keeps the newest stored bundle per page and deletes the rest. Time is advanced with later() and
 * idle(), while downloads are awaited by polling the event list with waitFor.
 */
package com.dratalia.ebike.pages;

import static com.dratalia.ebike.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.R;
import com.dratalia.ebike.weex.Utils.JsFileManager;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LaunchPageTest extends PageRun {
    @Test
    public void launchPageRendersAsksForLocationAndAppearsASecondAfterResume() {
        // idle() lets the work posted during setup run before the bundle URL is read.
        ActivityController<WXMainPageActivity> controller = Robolectric.buildActivity(WXMainPageActivity.class).setup();
        idle();
        WXSDKInstance page = instance(controller.get());
        // With nothing downloaded, the page uses the packaged launch bundle, version 1.
        assertEquals("file://assets/jsFile/XC_" + LAUNCH + "_1.js", page.getBundleUrl());
        Callback appear = listen(controller.get(), "viewWillAppear");
        Callback granted = new Callback();
        page.addEventListener("_root", "granted", granted);

        // The first appearance comes 1000 ms after setup; after pause and resume, 999 ms is not
        // enough and one more millisecond is, so the delay starts again at each resume.
        later(1000);
        assertEquals(1, appear.answers.size());
        controller.pause().resume();
        later(999);
        assertEquals(1, appear.answers.size());
        later(1);
        assertEquals(2, appear.answers.size());
        // The page's own location request is still pending; granting it fires "granted" once.
        answerPermissions(true);
        assertEquals(1, granted.answers.size());
    }

    @Test
    public void locationDeniedForGoodShowsTheHintAndOkOpensTheAppSettings() {
        WXMainPageActivity launch = AppRun.launch();
        Callback granted = new Callback();
        instance(launch).addEventListener("_root", "granted", granted);
        // A denial that cannot be asked again shows a hint the user cannot dismiss.
        answerPermissions(false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(launch.getString(R.string.loc_req_hint), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Clears earlier starts so the next started activity is the one the OK button launched.
        app().clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = app().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's package, the dialog closes, and "granted" never
        // fires.
        assertEquals("package:com.dratalia.ebike", settings.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(granted.answers.isEmpty());
    }

    @Test
    public void onStartANewerBundleIsDownloadedReportedAndUsedAnOlderOrEqualOneIsNot() throws Exception {
        serve();
        // Versions 0 and 1 are not newer than the packaged version 1, so nothing is reported or
        // stored, and the files directory is not even created.
        for (int version : new int[]{0, 1}) {
            bundle(tmp.getRoot(), LAUNCH, version);
            AppRun.launch();
            netIdle();
        }
        assertTrue(events().isEmpty());
        assertNull(filesDir().list());

        File newer = bundle(tmp.getRoot(), LAUNCH, 2);
        AppRun.launch();
        // Version 2 yields three events: found, started and succeeded; the next launch loads the
        // stored file, whose template equals the served text.
        waitFor(() -> events().size() == 3);
        String name = newer.getName();
        assertEquals(Arrays.asList(name + ": find new version,pre veison is XC_" + LAUNCH + "_1.js",
                name + ": start download new File", name + ": success download new File"), events());
        File stored = new File(filesDir(), name);
        WXSDKInstance next = instance(AppRun.launch());
        assertEquals("file://" + stored.getPath(), next.getBundleUrl());
        assertEquals(text(newer), next.getTemplate());
    }

    @Test
    public void aBundleDownloadThatCannotConnectIsNotFoundOrBreaksOffIsReportedAsFailedAndLeavesNoFile() throws Exception {
        serve();
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Answers any request with a declared length of 99 bytes, sends only the 6-byte body
            // and closes, so the download breaks off mid-body.
            new Thread(() -> { // announces 99 bytes, sends 6 and hangs up
                try (Socket socket = cut.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 99\r\n\r\n// cut".getBytes("UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            String[] urls = {"http://127.0.0.1:1/XC_pageA_2.js", server.baseUrl() + "/XC_pageA_3.js", "http://127.0.0.1:" + cut.getLocalPort() + "/XC_pageA_4.js"};
            // Refused connection, HTTP 404, and a truncated body, each matched by the start of its
            // failure event.
            String[] failures = {"java.net.ConnectException", "java.io.IOException: HTTP 404", "java.net.ProtocolException"};
            for (int i = 0; i < urls.length; i++) {
                JsFileManager.getInstance().downloadJsFile(urls[i], RuntimeEnvironment.getApplication());
                // Each download reports a start and a failure, so after the i-th one there are 2i
                // + 2 events and the last is its failure.
                int reported = 2 * i + 2;
                waitFor(() -> events().size() == reported);
                assertTrue(events().get(reported - 1), events().get(reported - 1).startsWith("XC_pageA_" + (i + 2) + ".js: fail to downLoad file " + failures[i]));
            }
        }
        // No partial file is left behind by any of the three.
        assertEquals(0, filesDir().list().length);
    }

    @Test
    public void onStartTheNewestBundleOfEachPageIsUsedAndOlderDownloadsAreDeleted() throws Exception {
        File dir = filesDir();
        dir.mkdirs();
        // Versions are compared as numbers, not text: 100 wins over 20, 10 and 3, and the other
        // five are deleted with one event each.
        for (int version : new int[]{10, 2, 100, 1, 20, 3}) {
            bundle(dir, "pageA", version);
        }
        // A page name containing an underscore still resolves to its version.
        bundle(dir, "pageB_x", 3);
        bundle(dir, LAUNCH, 1);
        assertTrue(new File(dir, "notes.txt").createNewFile());
        JsFileManager.getInstance().init(RuntimeEnvironment.getApplication());

        assertEquals(fileUrl("XC_pageA_100.js"), jsUrl("pageA"));
        assertEquals(fileUrl("XC_pageB_x_3.js"), jsUrl("pageB_x"));
        // A stored launch bundle at the packaged version 1 is kept on disk, yet the packaged asset
        // is still the URL returned, and notes.txt is left alone.
        assertEquals("file://assets/jsFile/XC_" + LAUNCH + "_1.js", jsUrl(LAUNCH));
        assertEquals(new TreeSet<>(Arrays.asList("XC_pageA_100.js", "XC_pageB_x_3.js", "XC_" + LAUNCH + "_1.js", "notes.txt")),
                new TreeSet<>(Arrays.asList(dir.list())));
        for (int version : new int[]{1, 2, 3, 10, 20}) {
            assertTrue(events().contains("XC_pageA_" + version + ".js: success to delete file"));
        }
        assertEquals(5, events().size());

        // Storing version 3 of the launch page makes it the URL returned and removes the stored
        // version 1.
        stored(LAUNCH, 3);
        assertEquals(fileUrl("XC_" + LAUNCH + "_3.js"), jsUrl(LAUNCH));
        assertFalse(new File(dir, "XC_" + LAUNCH + "_1.js").exists());
    }

    private static String jsUrl(String page) {
        return JsFileManager.getInstance().getJsFileUrl(page);
    }
}
