package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.R;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.taobao.weex.WXSDKInstance;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchPageTest {
    static final String LAUNCH = "ebike.example.com'&~launch'&~launch$$1.0.0";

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

    @Test
    public void launchPageRendersAsksForLocationAndAppearsASecondAfterResume() {
        ActivityController<WXMainPageActivity> controller = Robolectric.buildActivity(WXMainPageActivity.class).setup();
        AppRun.idle();
        WXMainPageActivity launch = controller.get();
        WXSDKInstance page = AppRun.instance(launch);
        assertEquals("file://assets/jsFile/XC_" + LAUNCH + "_1.js", page.getBundleUrl());
        assertTrue(page.getTemplate().contains("new Vue"));
        assertEquals(page.getContainerView(), ((ViewGroup) launch.findViewById(R.id.container)).getChildAt(0));
        AppRun.Callback appear = Pages.listen(launch, "viewWillAppear");
        AppRun.Callback granted = new AppRun.Callback();
        page.addEventListener("_root", "granted", granted);

        Pages.later(1000);
        assertEquals(1, appear.answers.size());
        controller.pause().resume();
        Pages.later(999);
        assertEquals(1, appear.answers.size());
        Pages.later(1);
        assertEquals(2, appear.answers.size());

        AppRun.answerPermissions(true);
        assertEquals(1, granted.answers.size());
    }

    @Test
    public void locationDeniedForGoodShowsTheHintAndOkOpensTheAppSettings() {
        WXMainPageActivity launch = AppRun.launch();
        AppRun.Callback granted = new AppRun.Callback();
        AppRun.instance(launch).addEventListener("_root", "granted", granted);
        AppRun.answerPermissions(false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(launch.getString(R.string.loc_req_hint), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(launch.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dratalia.ebike", settings.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(granted.answers.isEmpty());
    }

    @Test
    public void onStartANewerBundleIsDownloadedReportedAndUsedAnOlderOrEqualOneIsNot() throws Exception {
        File folder = tmp.getRoot();
        server = Pages.serve(folder);
        for (int version : new int[]{0, 1}) {
            Pages.bundle(folder, LAUNCH, version);
            AppRun.launch();
            Pages.netIdle();
        }
        assertTrue(MobclickAgent.getEvents().isEmpty());
        assertNull(Pages.filesDir().list());

        File newer = Pages.bundle(folder, LAUNCH, 2);
        AppRun.launch();
        String name = newer.getName();
        AppRun.waitFor(() -> MobclickAgent.getEvents().size() == 3);
        assertEquals(Arrays.asList(
                name + ": find new version,pre veison is XC_" + LAUNCH + "_1.js",
                name + ": start download new File",
                name + ": success download new File"), events());
        File stored = new File(Pages.filesDir(), name);
        assertEquals(Pages.text(newer), Pages.text(stored));

        WXSDKInstance next = AppRun.instance(AppRun.launch());
        assertEquals("file://" + stored.getPath(), next.getBundleUrl());
        assertEquals(Pages.text(newer), next.getTemplate());
        Pages.netIdle();
        assertEquals(3, MobclickAgent.getEvents().size());
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Map<String, Object> event : MobclickAgent.getEvents()) {
            events.add(event.get("eventId") + ": " + event.get("label"));
        }
        return events;
    }
}
