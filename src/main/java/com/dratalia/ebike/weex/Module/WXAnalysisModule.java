/*
 * Exposes analytics and configuration helpers to Weex JavaScript. Both fireAnalysis variants
 * forward an event to MobclickAgent through the global application, one with a parameter map and
 * one with a single value. getRemoteConfig and getRssiConfig answer their callbacks with fixed
 * empty-string data.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.WXEnvironment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class WXAnalysisModule extends WXModule {
    public WXAnalysisModule() {
    }

    @JSMethod
    public static void fireAnalysis(String key, Object paramObject) {
        Application application = WXEnvironment.getApplication();
        HashMap<String, String> map = new HashMap<>();
        // Any other parameter type sends the event with an empty map. Inside a JSONObject, absent
        // keys are stored as null, and each present value must be a String for the cast to
        // succeed.
        if (paramObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) paramObject;
            map.put("objectId", (String) jsonObject.get("objectId"));
            // The platform entry is added only in this branch, always with the same value.
            map.put("platform", "android");
            map.put("date", (String) jsonObject.get("date"));
            map.put("imei", (String) jsonObject.get("imei"));
            map.put("carId", (String) jsonObject.get("carId"));
            map.put("bleop", (String) jsonObject.get("bleop"));
        }

        MobclickAgent.onEvent(application, key, map);
    }

    @JSMethod
    public static void fireAnalysis(String key, String value) {
        MobclickAgent.onEvent(WXEnvironment.getApplication(), key, value);
    }

    @JSMethod
    public void getRemoteConfig(String key, JSCallback callback) {
        // The key argument is not read when building the result.
        HashMap<String, Object> result = new HashMap<String, Object>();
        // The callback always receives "data" as an empty string.
        result.put("data", "");
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @JSMethod
    public void getRssiConfig(JSCallback callback) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // All three settings come back as empty strings, so callers never receive a numeric value
        // here.
        result.put("rssiLimit", "");
        result.put("rssiLimitCount", "");
        result.put("scanTimeout", "");

        if (callback != null) {
            callback.invoke(result);
        }
    }
}
