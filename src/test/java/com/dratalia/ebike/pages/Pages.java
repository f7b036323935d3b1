package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dratalia.ebike.AppRun;
import com.karumi.dexter.DexterActivity;
import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.Utils.JsFileManager;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import localserver.UpdateServer;

/** What the pages' tests share: the bundle server, pages opened for result and the clock. */
final class Pages {
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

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

    /** Runs the clock on to the given SystemClock.uptimeMillis(). */
    static void at(long uptime) {
        later(uptime - SystemClock.uptimeMillis());
    }

    /** Starts the app; its user allows the location the launch page asks for at once. */
    static WXMainPageActivity launch() {
        WXMainPageActivity launch = AppRun.launch();
        AppRun.answerPermissions(true);
        return launch;
    }

    /** The page `from` started for result, as Android starts it: above the launch page, not task root. */
    static WXPageActivity opened(Activity from) {
        AppRun.waitFor(() -> next(from) != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(WXPageActivity.class.getName(), intent.getComponent().getClassName());
        return page(intent);
    }

    /** The next activity started for result, past the permission dialogs (Dexter's and the system's). */
    static Intent next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        while (shadow.peekNextStartedActivityForResult() != null && isPermissionDialog(shadow.peekNextStartedActivityForResult().intent)) {
            shadow.getNextStartedActivityForResult();
        }
        return shadow.peekNextStartedActivityForResult() == null ? null : shadow.peekNextStartedActivityForResult().intent;
    }

    private static boolean isPermissionDialog(Intent intent) {
        return "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                || intent.getComponent() != null && intent.getComponent().getClassName().equals(DexterActivity.class.getName());
    }

    /** What a page's script does with event.openURL(router, data, backPressEnabled, false). */
    static WXPageActivity open(Activity from, String router, String data, boolean backPressEnabled) {
        AppRun.call(from, "event", "openURL", router, data, backPressEnabled, false);
        return opened(from);
    }

    static WXPageActivity page(Intent intent) {
        ActivityController<WXPageActivity> controller = AppRun.start(WXPageActivity.class, intent);
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.get();
    }

    /** Android destroys the pages that finished. */
    static void settle() {
        for (Map.Entry<Activity, ActivityController<?>> entry : new ArrayList<>(CONTROLLERS.entrySet())) {
            Activity activity = entry.getKey();
            if (activity.getApplication() == RuntimeEnvironment.getApplication() && activity.isFinishing() && !activity.isDestroyed()) {
                entry.getValue().pause().stop().destroy();
            }
        }
        AppRun.idle();
    }

    /** The initial data the page was rendered with. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> data(WXPageActivity page) throws ReflectiveOperationException {
        Field field = WXPageActivity.class.getDeclaredField("pageData");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(page);
    }

    /** A bundle an earlier run downloaded into the app's files, found as the app finds it on start. */
    static File stored(String page, int version) throws IOException {
        Pages.filesDir().mkdirs();
        File file = bundle(filesDir(), page, version);
        JsFileManager.getInstance().init(RuntimeEnvironment.getApplication());
        return file;
    }

    /** Android hands the finished page's result back to the page that opened it. */
    static void returnResult(Activity opener, Activity page) {
        shadowOf(opener).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        AppRun.idle();
        settle();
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
