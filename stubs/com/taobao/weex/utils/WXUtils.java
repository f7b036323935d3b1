// Stand-in for Weex's value helpers (the Weex SDK is not served here).
package com.taobao.weex.utils;

public class WXUtils {
    public static String getString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }
}
