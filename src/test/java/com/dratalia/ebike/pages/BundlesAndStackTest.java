package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.weex.Utils.JsFileManager;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import localserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class BundlesAndStackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) {
            Pages.stop(server);
        }
        AppRun.reset();
    }

    private static String url(String page) {
        return JsFileManager.getInstance().getJsFileUrl(page);
    }

    @Test
    public void onStartTheNewestBundleOfEachPageIsUsedAndOlderDownloadsAreDeleted() throws Exception {
        File dir = Pages.filesDir();
        for (int version : new int[]{10, 2, 100, 1, 20, 3}) {
            Pages.stored("pageA", version);
        }
        Pages.stored("pageB_x", 3);
        Pages.stored(LaunchPageTest.LAUNCH, 1);
        assertTrue(new File(dir, "notes.txt").createNewFile());
        JsFileManager.getInstance().init(RuntimeEnvironment.getApplication());

        assertEquals("file://" + new File(dir, "XC_pageA_100.js").getPath(), url("pageA"));
        assertEquals("file://" + new File(dir, "XC_pageB_x_3.js").getPath(), url("pageB_x"));
        assertEquals("file://assets/jsFile/XC_" + LaunchPageTest.LAUNCH + "_1.js", url(LaunchPageTest.LAUNCH));
        assertEquals(new TreeSet<>(Arrays.asList("XC_pageA_100.js", "XC_pageB_x_3.js", "XC_" + LaunchPageTest.LAUNCH + "_1.js",
                "notes.txt")), new TreeSet<>(Arrays.asList(dir.list())));
        for (int version : new int[]{1, 2, 3, 10, 20}) {
            assertTrue(LaunchPageTest.events().contains("XC_pageA_" + version + ".js: success to delete file"));
        }
        assertFalse(LaunchPageTest.events().toString().contains("fail"));

        Pages.stored(LaunchPageTest.LAUNCH, 3);
        assertEquals("file://" + new File(dir, "XC_" + LaunchPageTest.LAUNCH + "_3.js").getPath(), url(LaunchPageTest.LAUNCH));
        assertFalse(new File(dir, "XC_" + LaunchPageTest.LAUNCH + "_1.js").exists());
        Pages.stored("pageA", 7);
        assertEquals("file://" + new File(dir, "XC_pageA_100.js").getPath(), url("pageA"));
        assertFalse(new File(dir, "XC_pageA_7.js").exists());
    }

    @Test
    public void theStackEndsAtTheMapPageSoARouterBelowItOpensAgain() throws Exception {
        String map = "ebike.example.com'&~map'&~map$$1.0.0";
        server = Pages.serve(tmp.getRoot());
        Pages.stored("pageA", 1);
        Pages.stored("pageB", 1);
        Pages.stored(map, 1);
        WXMainPageActivity launch = Pages.launch();
        WXPageActivity a = Pages.open(launch, "pageA", "{}", true);
        WXPageActivity home = Pages.open(a, map, "{}", true);
        WXPageActivity b = Pages.open(home, "pageB", "{}", true);
        ActivityStack stack = ActivityStack.getInstance();
        assertTrue(stack.hasPage("pageB") && stack.hasPage(map));
        assertFalse(stack.hasPage("pageA") || stack.hasPage(LaunchPageTest.LAUNCH));

        AppRun.call(b, "event", "backToPage", "", "{}");
        assertFalse(b.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppRun.call(b, "event", "backToPage", "pageA", "{\"k\":1}");
        assertTrue(b.isFinishing());
        assertFalse(home.isFinishing() || a.isFinishing());
        WXPageActivity again = Pages.page(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("file://" + new File(Pages.filesDir(), "XC_pageA_1.js").getPath(), AppRun.instance(again).getBundleUrl());
        assertEquals(Collections.singletonMap("k", 1), Pages.data(again));
        Pages.settle();
        assertFalse(stack.hasPage("pageB"));
        assertTrue(stack.hasPage("pageA"));
    }
}
