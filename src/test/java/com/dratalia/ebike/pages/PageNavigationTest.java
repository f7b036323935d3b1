/*
 * Checks how pages open, hand data to one another and close. openURL resolves a router to a bundle
 * either from the server or from files the app stored; back and backToPage send JSON to lower
 * pages as the PageData global event; the hardware back key behaves differently on root, locked
 * and plain pages; a second quick tap exits; and a bundle that cannot be read is rendered again.
 * Every page is a WXPageActivity built from the intent its opener started, through PageRun's
 * opened or open, and results travel through returnResult and settle. Bundles are files named
 * XC_page_version.js, either in tmp and served, or in filesDir and stored.
 */
package com.dratalia.ebike.pages;

import static com.dratalia.ebike.AppRun.*;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.weex.Utils.*;
import com.taobao.weex.WXSDKInstance;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest extends PageRun {
    @Test
    public void openURLOpensAPageFromItsBundleOrFromTheServerAndNothingForAnUnknownPage() throws Exception {
        serve();
        bundle(tmp.getRoot(), "pageA", 3);
        bundle(tmp.getRoot(), "pageB", 5);
        WXMainPageActivity launch = launch();
        // An unknown router opens nothing; netIdle first lets every request to the server finish,
        // so a late answer could not start a page after the check.
        call(launch, "event", "openURL", "nope", "{}", true, false);
        netIdle();
        assertNull(next(launch));

        // With backPressEnabled false, pressing back finishes neither the new page nor its opener.
        call(launch, "event", "openURL", "pageA", "{\"from\":\"launch\"}", false, false);
        WXPageActivity a = opened(launch);
        // The URL comes from the served file's name, so pageA's version 3 gives XC_pageA_3.js.
        assertEquals(server.baseUrl() + "/XC_pageA_3.js", url(a));
        assertEquals(singletonMap("from", "launch"), data(a));
        a.onBackPressed();
        assertFalse(a.isFinishing() || launch.isFinishing());

        // With the last flag true the opener a finishes once b starts; the other openURL calls
        // pass false and keep their opener.
        call(a, "event", "openURL", "pageB", "{\"n\":2}", true, true);
        WXPageActivity b = opened(a);
        assertEquals(server.baseUrl() + "/XC_pageB_5.js", url(b));
        assertEquals(singletonMap("n", 2), data(b));
        assertTrue(a.isFinishing());

        // Opening pageA also downloaded its bundle into the app's files, which the analytics
        // record reports; the test waits for that before opening pageA again.
        waitFor(() -> events().contains("XC_pageA_3.js: success download new File"));
        WXPageActivity a2 = open(b, "pageA", "{\"n\":3}", true);
        File stored = new File(filesDir(), "XC_pageA_3.js");
        // The second opening uses the stored file through a file URL, and the template is that
        // file's text.
        assertEquals("file://" + stored.getPath(), url(a2));
        assertEquals(text(stored), instance(a2).getTemplate());
        assertEquals(singletonMap("n", 3), data(a2));
        assertFalse(b.isFinishing());
        a2.onBackPressed();
        assertTrue(a2.isFinishing());
    }

    @Test
    public void backHandsDataToThePageBelowAndBackToPageToTheRoutersPage() throws Exception {
        serve();
        for (String page : new String[]{"pageA", "pageB", "pageC"}) {
            // All three bundles are stored at version 1, so every open renders from files.
            stored(page, 1);
        }
        WXMainPageActivity launch = launch();
        WXPageActivity a = open(launch, "pageA", "{}", true);
        WXPageActivity b = open(a, "pageB", "{}", true);
        WXPageActivity c = open(b, "pageC", "{}", true);
        Callback toLaunch = listen(launch, "PageData");
        Callback toA = listen(a, "PageData");
        Callback toB = listen(b, "PageData");

        // back finishes the page, and once its result reaches b the JSON arrives there as a parsed
        // map.
        call(c, "event", "back", "{\"plate\":\"A1\"}");
        assertTrue(c.isFinishing());
        returnResult(b, c);
        assertEquals(singletonMap("plate", "A1"), toB.last());
        // back with no data finishes b but sends no PageData to a.
        call(b, "event", "back", (Object) null);
        assertTrue(b.isFinishing());
        returnResult(a, b);
        assertTrue(toA.answers.isEmpty());

        b = open(a, "pageB", "{}", true);
        c = open(b, "pageC", "{}", true);
        String nested = "{\"k\":2,\"bike\":{\"tags\":[\"a\",{\"n\":1}]}}";
        // backToPage finishes every page above pageA and hands it the nested JSON.
        call(c, "event", "backToPage", "pageA", nested);
        assertTrue(b.isFinishing() && c.isFinishing());
        assertFalse(a.isFinishing());
        // Both sides go through fastjson, so the nested object and array compare equal whatever
        // map and list types the event carries.
        assertEquals(JSON.parseObject(nested), JSON.toJSON(toA.last()));
        // settle destroys b and c, which are finished but still alive.
        settle();

        // Started activities are cleared so the null check below sees only what this backToPage
        // starts.
        app().clearNextStartedActivities();
        // Going back to the launch page finishes a, gives launch the data and starts no new
        // activity.
        call(a, "event", "backToPage", LAUNCH, "{\"k\":3}");
        assertTrue(a.isFinishing());
        assertEquals(singletonMap("k", 3), toLaunch.last());
        assertNull(app().getNextStartedActivity());
        settle();

        a = open(launch, "pageA", "{}", true);
        // pageC is not in the stack, so backToPage finishes a, opens pageC fresh from its stored
        // file with the data, and keeps launch.
        call(a, "event", "backToPage", "pageC", "{\"k\":4}");
        assertTrue(a.isFinishing());
        assertFalse(launch.isFinishing());
        WXPageActivity c2 = page(app().getNextStartedActivity());
        assertEquals(fileUrl("XC_pageC_1.js"), url(c2));
        assertEquals(singletonMap("k", 4), data(c2));
    }

    @Test
    public void backKeyReachesTheMapAndLoginPagesAndClosesOtherPagesUnlessDisabled() throws Exception {
        serve();
        // Two routers whose pages keep the back key: MAP and the second one listed.
        String[] rooted = {MAP, "ebike.example.com'&~phoneLogin'&~phoneLogin$$1.0.0"};
        stored(rooted[0], 1);
        stored(rooted[1], 1);
        stored("pageA", 1);
        WXMainPageActivity launch = launch();
        for (String router : rooted) {
            WXPageActivity page = open(launch, router, "{}", true);
            Callback back = new Callback();
            // The "_root" ref's androidback event gets back presses that these pages do not act on
            // themselves.
            instance(page).addEventListener("_root", "androidback", back);
            page.onBackPressed();
            assertEquals(1, back.answers.size());
            assertFalse(page.isFinishing());
        }
        // Opened with backPressEnabled false, this page ignores back unless it is the task root.
        WXPageActivity locked = open(launch, "pageA", "{}", false);
        assertTrue(ActivityStack.getInstance().hasPage("pageA") && ActivityStack.getInstance().hasPage(MAP));
        assertFalse(ActivityStack.getInstance().hasPage(LAUNCH)); // the search ends at the map page
        locked.onBackPressed();
        assertFalse(locked.isFinishing());
        // Once it is marked as the task root, back finishes even the locked page.
        shadowOf(locked).setIsTaskRoot(true);
        locked.onBackPressed();
        assertTrue(locked.isFinishing());
        // With backPressEnabled true, back finishes the page at once.
        WXPageActivity plain = open(launch, "pageA", "{}", true);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    /** Lies under every page: exitApp reaching it stops the run just before System.exit. */
    public static class BottomOfStack extends Activity {
        /**
         * Unchecked, so it can leave finish() and unwind through the page call in the exit test.
         */
        static class Exit extends RuntimeException {
        }

        /**
         * Stops the run at the first attempt to finish this activity, so the process exit that
         * would follow is never reached.
         */
        @Override
        public void finish() {
            throw new Exit();
        }

        /**
         * An empty EventBus subscriber method for IntentEvent; events it receives do nothing.
         */
        @Subscribe
        public void onIntentEvent(IntentEvent event) {
        }
    }

    @Test
    public void interceptBackToastsAndASecondTapWithinASecondExitsTheApp() throws Exception {
        serve();
        // Pushed under every page, so exitApp finishing the stack reaches it.
        ActivityStack.getInstance().pushActivity("bottom", new BottomOfStack());
        stored("pageA", 1);
        WXMainPageActivity launch = launch();
        WXPageActivity a = open(launch, "pageA", "{}", true);
        later(2000);
        call(a, "event", "interceptBack");
        assertEquals(launch.getString(R.string.tap_to_exit), ShadowToast.getTextOfLatestToast());
        // The taps come 1100 ms apart, more than a second, so the second tap only toasts again and
        // nothing finishes.
        later(1100);
        call(a, "event", "interceptBack");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());

        // The third tap comes 900 ms after the second, within a second, so it exits.
        later(900);
        try {
            call(a, "event", "interceptBack");
            fail("exitApp not reached");
        } catch (IllegalStateException e) {
            // The call helper reports the exception as an IllegalStateException; frame 1 of its
            // trace is the method that called finish.
            assertTrue(e.getCause() instanceof BottomOfStack.Exit);
            assertEquals("exitApp", e.getCause().getStackTrace()[1].getMethodName());
        }
        // The exiting tap shows no toast, and both pages had finished before the bottom activity
        // was reached.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(a.isFinishing() && launch.isFinishing());
    }

    @Test
    public void aPageWhoseBundleCannotBeReadRendersAgainOnceAndNoOtherPageDoes() throws Exception {
        serve();
        File bundle = stored("pageA", 1);
        // The bundle is moved aside after the intent is captured, so the first render cannot read
        // it.
        File away = new File(bundle + ".part");
        WXMainPageActivity launch = launch();
        WXSDKInstance launchPage = instance(launch);
        call(launch, "event", "openURL", "pageA", "{}", true, false);
        Intent intent = next(launch);
        assertTrue(bundle.renameTo(away));
        List<Intent> reloads = new ArrayList<>();
        launch.registerReceiver(new BroadcastReceiver() { // heard before the pages: the bundle is back from the second reload on
            @Override
            public void onReceive(Context context, Intent reload) {
                // add on an ArrayList always returns true, so this acts only on the second reload
                // broadcast, putting the bundle back before the second page renders.
                if (reloads.add(reload) && reloads.size() == 2) {
                    assertTrue(away.renameTo(bundle));
                }
            }
        }, new IntentFilter("xc_action_instance_reload"));

        // The failed render sends one reload broadcast and leaves the container empty.
        WXPageActivity failed = start(WXPageActivity.class, intent).get();
        assertEquals(1, reloads.size());
        assertEquals(0, ((ViewGroup) failed.findViewById(R.id.container)).getChildCount());

        // A second activity built from the same intent gets the second reload, now reads the
        // restored file and puts the instance's view into the container.
        WXPageActivity a = start(WXPageActivity.class, intent).get();
        WXSDKInstance page = instance(a);
        assertEquals(2, reloads.size());
        assertEquals(text(bundle), page.getTemplate());
        assertEquals(page.getContainerView(), ((ViewGroup) a.findViewById(R.id.container)).getChildAt(0));
        // The launch page keeps its instance: the reload renders only the failing page again.
        assertSame(launchPage, instance(launch));
    }
}
