/*
 * Shared base for the page tests. serve starts a local UpdateServer over the test's temporary
 * folder and points the app's bundle and update URLs at it through system properties; tearDown
 * clears both and resets AppRun's state. Pages are opened as Android would open them: a script's
 * openURL is made through call, next finds the started intent past permission screens, page builds
 * the activity and keeps its controller, and returnResult and settle deliver results and destroy
 * finished pages. Time moves only through the main looper's scheduler, using later and at.
 */
package com.dratalia.ebike.pages;

import static com.dratalia.ebike.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.Utils.HttpDownloader;
import com.dratalia.ebike.weex.Utils.*;
import com.karumi.dexter.DexterActivity;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import localserver.UpdateServer;

/** What the pages' tests share: the bundle server, pages opened as Android opens them, the clock. */
abstract class PageRun {
    /**
     * Router names the tests pass to openURL and look up in ActivityStack for the launch and map
     * pages.
     */
    static final String LAUNCH = "ebike.example.com'&~launch'&~launch$$1.0.0";
    static final String MAP = "ebike.example.com'&~map'&~map$$1.0.0";
    /**
     * Controllers kept by activity so settle can destroy finished pages; weak keys let activities
     * that nothing else references leave the map.
     */
    private static final Map<Activity, ActivityController<?>> PAGES = new WeakHashMap<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    UpdateServer server;

    @After
    public void tearDown() {
        // The server is null when the test never called serve, and the properties are only set by
        // serve.
        if (server != null) {
            server.stop();
            System.clearProperty("ebike.jsFilesUrl");
            System.clearProperty("ebike.updateUrl");
        }
        AppRun.reset();
    }

    /** Serves tmp's bundles; the app's bundle and update urls point at it. */
    void serve() throws IOException {
        server = UpdateServer.start(tmp.getRoot());
        System.setProperty("ebike.jsFilesUrl", server.baseUrl());
        System.setProperty("ebike.updateUrl", server.baseUrl());
    }

    /**
     * Writes a small script named after page and version, so bundle(root, "pageA", 3) gives
     * XC_pageA_3.js; the tests check URLs against that name.
     */
    static File bundle(File folder, String page, int version) throws IOException {
        File file = new File(folder, "XC_" + page + "_" + version + ".js");
        Files.write(file.toPath(), ("// " + page + " " + version + "\nnew Vue({})\n").getBytes("UTF-8"));
        return file;
    }

    /** A bundle an earlier run downloaded, found as the app finds it on start. */
    static File stored(String page, int version) throws IOException {
        filesDir().mkdirs();
        // The tests call this before launch, and JsFileManager is initialised after the file is
        // written so it finds the file already there.
        File file = bundle(filesDir(), page, version);
        JsFileManager.getInstance().init(RuntimeEnvironment.getApplication());
        return file;
    }

    static File filesDir() {
        // The jsFile folder under the app's files, where stored bundles are read from and
        // downloaded ones are written.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "jsFile");
    }

    static String fileUrl(String name) {
        return "file://" + new File(filesDir(), name).getPath();
    }

    static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The analytics stand-in's record, as "eventId: label". */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Map<String, Object> event : MobclickAgent.getEvents()) {
            // Each entry reads as its eventId and label joined by ": ".
            events.add(event.get("eventId") + ": " + event.get("label"));
        }
        return events;
    }

    /** Until the app's requests to the server have all been answered. */
    static void netIdle() {
        // Polls the HTTP client until no call is running, then idles the main looper so the
        // callbacks those calls posted run too.
        waitFor(() -> HttpDownloader.getClient().dispatcher().runningCallsCount() == 0);
        idle();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void at(long uptimeMillis) { // SystemClock.uptimeMillis()
        // Moves to an absolute uptime: with a call made at 1000 and the clock now at 1500, at(1000
        // + 17999) runs a further 17499 ms.
        later(uptimeMillis - SystemClock.uptimeMillis());
    }

    /** Starts the app; the user allows the location the launch page asks for. */
    static WXMainPageActivity launch() {
        WXMainPageActivity launch = AppRun.launch();
        // Answered as allowed, so later steps do not stop at the location prompt.
        answerPermissions(true);
        return launch;
    }

    /** What a page's script does with event.openURL(router, data, backPressEnabled, false). */
    static WXPageActivity open(Activity from, String router, String data, boolean backPressEnabled) {
        call(from, "event", "openURL", router, data, backPressEnabled, false);
        // Then waits for the intent that call starts and builds that page.
        return opened(from);
    }

    static WXPageActivity opened(Activity from) {
        // Polls because openURL may first fetch the bundle from the server before it starts
        // anything.
        waitFor(() -> next(from) != null);
        // Removes the intent that next only peeked at, and checks that it opens a page activity.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(WXPageActivity.class.getName(), intent.getComponent().getClassName());
        return page(intent);
    }

    /** The next activity started for result, past the permission screens (Dexter's and the system's). */
    static Intent next(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        // Permission and Dexter intents at the head are removed one by one; the wanted intent is
        // only peeked at, so the caller can still take it.
        for (ShadowActivity.IntentForResult i; (i = shadow.peekNextStartedActivityForResult()) != null; shadow.getNextStartedActivityForResult()) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.intent.getAction()) && (i.intent.getComponent() == null
                    || !DexterActivity.class.getName().equals(i.intent.getComponent().getClassName()))) {
                return i.intent;
            }
        }
        return null;
    }

    /** Android starts a page above the launch page: not the task root. */
    static WXPageActivity page(Intent intent) {
        ActivityController<WXPageActivity> controller = start(WXPageActivity.class, intent);
        // Remembered so settle can later run this page's pause, stop and destroy.
        PAGES.put(controller.get(), controller);
        shadowOf(controller.get()).setIsTaskRoot(false);
        return controller.get();
    }

    /** Android destroys the pages that finished. */
    static void settle() {
        for (Map.Entry<Activity, ActivityController<?>> page : new ArrayList<>(PAGES.entrySet())) {
            Activity activity = page.getKey();
            // Only pages of the current application count, so entries left from an earlier test's
            // application are skipped.
            if (activity.getApplication() == RuntimeEnvironment.getApplication() && activity.isFinishing() && !activity.isDestroyed()) {
                // Destroying runs the page's lifecycle end as Android would after finish.
                page.getValue().pause().stop().destroy();
            }
        }
        idle();
    }

    /** Android hands a finished page's result to the page that opened it. */
    static void returnResult(Activity opener, Activity page) {
        // Uses the finished page's own intent as the request, with the result code and data it
        // set; settle then destroys it.
        shadowOf(opener).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        settle();
    }

    /** The initial data the page rendered with. */
    static Object data(WXPageActivity page) throws ReflectiveOperationException {
        // pageData is private, so it is read by reflection.
        Field field = WXPageActivity.class.getDeclaredField("pageData");
        field.setAccessible(true);
        return field.get(page);
    }

    /** What a page registers with globalEvent.addEventListener(event, callback). */
    static Callback listen(Activity page, String event) {
        Callback callback = new Callback();
        call(page, "globalEvent", "addEventListener", event, callback);
        return callback;
    }

    static String url(Activity page) {
        return instance(page).getBundleUrl();
    }
}
