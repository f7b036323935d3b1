package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.weex.Utils.IntentEvent;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.dratalia.ebike.weex.Utils.WXPageActivity;
import com.taobao.weex.WXSDKInstance;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import localserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        server = Pages.serve(tmp.getRoot());
    }

    @After
    public void tearDown() {
        Pages.stop(server);
        AppRun.reset();
    }

    private static String url(Activity page) {
        return AppRun.instance(page).getBundleUrl();
    }

    @Test
    public void openURLOpensAPageFromItsBundleOrFromTheServerAndNothingForAnUnknownPage() throws Exception {
        Pages.bundle(tmp.getRoot(), "pageA", 3);
        Pages.bundle(tmp.getRoot(), "pageB", 5);
        WXMainPageActivity launch = Pages.launch();

        AppRun.call(launch, "event", "openURL", "nope", "{}", true, false);
        Pages.netIdle();
        assertNull(Pages.next(launch));

        AppRun.call(launch, "event", "openURL", "pageA", "{\"from\":\"launch\"}", false, false);
        WXPageActivity a = Pages.opened(launch);
        assertEquals(server.baseUrl() + "/XC_pageA_3.js", url(a));
        assertEquals(Collections.singletonMap("from", "launch"), Pages.data(a));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertFalse(launch.isFinishing());

        AppRun.call(a, "event", "openURL", "pageB", "{\"n\":2}", true, true);
        WXPageActivity b = Pages.opened(a);
        assertEquals(server.baseUrl() + "/XC_pageB_5.js", url(b));
        assertEquals(Collections.singletonMap("n", 2), Pages.data(b));
        assertTrue(a.isFinishing());

        File stored = new File(Pages.filesDir(), "XC_pageA_3.js");
        AppRun.waitFor(() -> LaunchPageTest.events().contains("XC_pageA_3.js: success download new File"));
        AppRun.call(b, "event", "openURL", "pageA", "{\"n\":3}", true, false);
        WXPageActivity a2 = Pages.opened(b);
        assertEquals("file://" + stored.getPath(), url(a2));
        assertEquals(Pages.text(stored), AppRun.instance(a2).getTemplate());
        assertEquals(Collections.singletonMap("n", 3), Pages.data(a2));
        assertFalse(b.isFinishing());
        a2.onBackPressed();
        assertTrue(a2.isFinishing());
    }

    @Test
    public void backHandsDataToThePageBelowAndBackToPageToTheRoutersPage() throws Exception {
        File stored = Pages.stored("pageA", 1).getParentFile();
        Pages.stored("pageB", 1);
        Pages.stored("pageC", 1);
        WXMainPageActivity launch = Pages.launch();
        WXPageActivity a = Pages.open(launch, "pageA", "{}", true);
        WXPageActivity b = Pages.open(a, "pageB", "{}", true);
        WXPageActivity c = Pages.open(b, "pageC", "{}", true);
        AppRun.Callback toLaunch = Pages.listen(launch, "PageData");
        AppRun.Callback toA = Pages.listen(a, "PageData");
        AppRun.Callback toB = Pages.listen(b, "PageData");

        AppRun.call(c, "event", "back", "{\"plate\":\"A1\"}");
        assertTrue(c.isFinishing());
        Pages.returnResult(b, c);
        assertEquals(Collections.singletonMap("plate", "A1"), toB.last());
        AppRun.call(b, "event", "back", (Object) null);
        assertTrue(b.isFinishing());
        Pages.returnResult(a, b);
        assertTrue(toA.answers.isEmpty());

        b = Pages.open(a, "pageB", "{}", true);
        c = Pages.open(b, "pageC", "{}", true);
        AppRun.call(c, "event", "backToPage", "pageA", "{\"k\":2,\"bike\":{\"tags\":[\"a\",{\"n\":1}]}}");
        assertTrue(b.isFinishing() && c.isFinishing());
        assertFalse(a.isFinishing());
        Map<String, Object> bike = Collections.singletonMap("tags", Arrays.asList("a", Collections.singletonMap("n", 1)));
        Map<String, Object> data = new HashMap<>();
        data.put("k", 2);
        data.put("bike", bike);
        assertEquals(data, toA.last());
        Pages.settle();

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppRun.call(a, "event", "backToPage", LaunchPageTest.LAUNCH, "{\"k\":3}");
        assertTrue(a.isFinishing());
        assertEquals(Collections.singletonMap("k", 3), toLaunch.last());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Pages.settle();

        a = Pages.open(launch, "pageA", "{}", true);
        AppRun.call(a, "event", "backToPage", "pageC", "{\"k\":4}");
        assertTrue(a.isFinishing());
        assertFalse(launch.isFinishing());
        WXPageActivity c2 = Pages.page(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("file://" + new File(stored, "XC_pageC_1.js").getPath(), url(c2));
        assertEquals(Collections.singletonMap("k", 4), Pages.data(c2));
    }

    @Test
    public void backKeyReachesTheMapAndLoginPagesAndClosesOtherPagesUnlessDisabled() throws Exception {
        String[] rooted = {"ebike.example.com'&~map'&~map$$1.0.0", "ebike.example.com'&~phoneLogin'&~phoneLogin$$1.0.0"};
        for (String router : rooted) {
            Pages.stored(router, 1);
        }
        Pages.stored("pageA", 1);
        WXMainPageActivity launch = Pages.launch();
        for (String router : rooted) {
            WXPageActivity page = Pages.open(launch, router, "{}", true);
            AppRun.Callback back = new AppRun.Callback();
            AppRun.instance(page).addEventListener("_root", "androidback", back);
            page.onBackPressed();
            assertEquals(1, back.answers.size());
            assertFalse(page.isFinishing());
        }
        WXPageActivity locked = Pages.open(launch, "pageA", "{}", false);
        locked.onBackPressed();
        assertFalse(locked.isFinishing());
        shadowOf(locked).setIsTaskRoot(true);
        locked.onBackPressed();
        assertTrue(locked.isFinishing());
        WXPageActivity plain = Pages.open(launch, "pageA", "{}", true);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    /** Lies under every page: reaching it from exitApp stops the run just before System.exit. */
    public static class BottomOfStack extends Activity {
        static class Exit extends RuntimeException {
        }

        @Override
        public void finish() {
            throw new Exit();
        }

        @Subscribe
        public void onIntentEvent(IntentEvent event) {
        }
    }

    @Test
    public void interceptBackToastsAndASecondTapWithinASecondExitsTheApp() throws Exception {
        ActivityStack.getInstance().pushActivity("bottom", new BottomOfStack());
        Pages.stored("pageA", 1);
        WXMainPageActivity launch = Pages.launch();
        WXPageActivity a = Pages.open(launch, "pageA", "{}", true);
        Pages.later(2000);
        String tapToExit = launch.getString(R.string.tap_to_exit);

        AppRun.call(a, "event", "interceptBack");
        assertEquals(tapToExit, ShadowToast.getTextOfLatestToast());
        Pages.later(1100);
        AppRun.call(a, "event", "interceptBack");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());

        Pages.later(900);
        try {
            AppRun.call(a, "event", "interceptBack");
            fail("exitApp not reached");
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof BottomOfStack.Exit);
            assertEquals("exitApp", e.getCause().getStackTrace()[1].getMethodName());
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing() && launch.isFinishing());
    }

    @Test
    public void aPageWhoseBundleCannotBeReadRendersAgain() throws Exception {
        File bundle = Pages.stored("pageA", 1);
        String text = Pages.text(bundle);
        WXMainPageActivity launch = Pages.launch();
        AppRun.call(launch, "event", "openURL", "pageA", "{}", true, false);
        Intent intent = Pages.next(launch);
        assertTrue(bundle.delete());

        ActivityController<WXPageActivity> controller = Robolectric.buildActivity(WXPageActivity.class, intent).create();
        WXSDKInstance first = AppRun.instance(controller.get());
        Thread restore = new Thread(() -> {
            try {
                while (!first.isDestroyed()) {
                    Thread.sleep(5);
                }
                java.nio.file.Files.write(bundle.toPath(), text.getBytes("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        restore.start();
        controller.start().postCreate(null).resume().visible();
        restore.join();
        AppRun.idle();

        WXSDKInstance page = AppRun.instance(controller.get());
        assertNotSame(first, page);
        assertEquals(text, page.getTemplate());
        assertEquals(page.getContainerView(), ((ViewGroup) controller.get().findViewById(R.id.container)).getChildAt(0));
    }
}
