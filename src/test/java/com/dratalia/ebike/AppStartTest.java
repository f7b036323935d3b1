/*
 * Checks that launching the app renders the bundled launch page. It verifies the instance's bundle
 * url and script, its view placed as the first child of the activity's container, and the
 * registrations of the bleTool module and the image component. tearDown clears the singletons so
 * later tests start clean.
 */
package com.dratalia.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.ui.WXComponentFactory;
import com.dratalia.ebike.weex.Component.WXCImage;
import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void launchRendersTheBundledLaunchPage() {
        WXMainPageActivity page = AppRun.launch();
        WXSDKInstance instance = AppRun.instance(page);

        assertEquals("file://assets/jsFile/XC_ebike.example.com'&~launch'&~launch$$1.0.0_1.js", instance.getBundleUrl());
        // Only the presence of new Vue in the template is checked, not its full content.
        assertTrue(instance.getTemplate().contains("new Vue"));
        ViewGroup container = page.findViewById(R.id.container);
        // The rendered Weex view must be the container's first child, not merely somewhere inside
        // it.
        assertEquals(instance.getContainerView(), container.getChildAt(0));
        assertEquals(WXBluetoothToolModule.class, WXModuleManager.getModuleClasses().get("bleTool"));
        assertEquals(WXCImage.class, WXComponentFactory.getComponents().get("image"));
    }
}
