// Stand-in for Weex's environment (the Weex SDK is not served here).
package com.taobao.weex;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/** The application the engine was started with and the custom options pages can read. */
public class WXEnvironment {
    static Application sApplication;
    private static final Map<String, String> options = new HashMap<>();

    public static Application getApplication() {
        return sApplication;
    }

    public static void addCustomOptions(String key, String value) {
        options.put(key, value);
    }

    public static Map<String, String> getCustomOptions() {
        return options;
    }
}
