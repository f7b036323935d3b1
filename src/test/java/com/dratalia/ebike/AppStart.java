/*
 * Launches the app once and prints the Weex module and component registrations, the launch page's
 * bundle url, and whether its rendered view is attached to the activity's container. It asserts
 * nothing, so it serves as a readout rather than a check.
 */
package com.dratalia.ebike;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.ui.WXComponentFactory;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Starts the app under Robolectric as Android starts it (App from the manifest, then the launcher
 * activity) and prints what started. Not part of the test suite: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        System.out.println("Application: " + WXEnvironment.getApplication().getClass().getName());
        for (Map.Entry<String, ?> module : WXModuleManager.getModuleClasses().entrySet()) {
            // Registrations are printed before the launcher activity starts, so they show only
            // what application startup registered.
            System.out.println("module registered: " + module.getKey() + " -> " + ((Class<?>) module.getValue()).getName());
        }
        for (Map.Entry<String, ?> component : WXComponentFactory.getComponents().entrySet()) {
            System.out.println("component registered: " + component.getKey() + " -> " + ((Class<?>) component.getValue()).getName());
        }
        WXMainPageActivity launcher = AppRun.launch();
        WXSDKInstance page = AppRun.instance(launcher);
        System.out.println("launch page: " + page.getBundleUrl());
        // The page counts as shown when the parent of the Weex container view is the activity's
        // container.
        boolean shown = launcher.findViewById(R.id.container) == page.getContainerView().getParent();
        System.out.println("launch page rendered: " + (page.getTemplate() != null && shown)
                + " (" + page.getTemplate().length() + " bytes of bundle, shown in the activity: " + shown + ")");
    }
}
