// Stand-in for Weex's engine (the Weex SDK and its JavaScript engine are not served here): it
// starts with the application and keeps the registered modules and components.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.module.WXGlobalEventModule;

public class WXSDKEngine {
    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        WXSDKManager.getInstance().setInitConfig(config);
        WXModuleManager.registerModule("globalEvent", WXGlobalEventModule.class);
    }

    public static boolean registerModule(String name, Class<? extends WXModule> clazz) throws WXException {
        if (name == null || clazz == null) {
            throw new WXException("module name and class are needed");
        }
        WXModuleManager.registerModule(name, clazz);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        if (type == null || clazz == null) {
            throw new WXException("component type and class are needed");
        }
        WXComponentFactory.register(type, clazz);
        return true;
    }
}
