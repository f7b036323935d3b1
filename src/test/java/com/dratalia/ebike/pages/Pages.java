package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import localserver.UpdateServer;

/** What the pages' tests share: the bundle server, pages opened for result and the clock. */
final class Pages {
    private Pages() {
    }

    /** Serves the folder's bundles; the app's bundle and update urls point at it. */
    static UpdateServer serve(File folder) throws IOException {
        UpdateServer server = UpdateServer.start(folder);
        System.setProperty("ebike.jsFilesUrl", server.baseUrl());
        System.setProperty("ebike.updateUrl", server.baseUrl());
        return server;
    }

    static void stop(UpdateServer server) {
        server.stop();
        System.clearProperty("ebike.jsFilesUrl");
        System.clearProperty("ebike.updateUrl");
    }

    static File bundle(File folder, String page, int version) throws IOException {
        File file = new File(folder, "XC_" + page + "_" + version + ".js");
        Files.write(file.toPath(), ("// " + page + " " + version + "\nnew Vue({})\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Until the app's requests to the server have all been answered. */
    static void netIdle() {
        AppRun.waitFor(() -> HttpDownloader.getClient().dispatcher().runningCallsCount() == 0);
        AppRun.idle();
    }

    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app; its user allows the location the launch page asks for at once. */
    static WXMainPageActivity launch() {
        WXMainPageActivity launch = AppRun.launch();
        AppRun.answerPermissions(true);
        return launch;
    }

    /** The page `from` started for result, as Android starts it: above the launch page, not task root. */
    static WXPageActivity opened(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        AppRun.waitFor(() -> {
            Intent next = shadow.peekNextStartedActivityForResult() == null ? null : shadow.peekNextStartedActivityForResult().intent;
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                shadow.getNextStartedActivityForResult(); // the system's own permission dialog
                return false;
            }
            return next != null;
        });
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WXPageActivity.class.getName(), intent.getComponent().getClassName());
        return page(intent);
    }

    static WXPageActivity page(Intent intent) {
        WXPageActivity page = AppRun.start(WXPageActivity.class, intent).get();
        shadowOf(page).setIsTaskRoot(false);
        return page;
    }

    /** Android hands the finished page's result back to the page that opened it. */
    static void returnResult(Activity opener, Activity page) {
        shadowOf(opener).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        AppRun.idle();
    }

    /** What the page registers with globalEvent.addEventListener(name, callback). */
    static AppRun.Callback listen(Activity page, String event) {
        AppRun.Callback callback = new AppRun.Callback();
        AppRun.call(page, "globalEvent", "addEventListener", event, callback);
        return callback;
    }

    static File filesDir() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "jsFile");
    }
}
