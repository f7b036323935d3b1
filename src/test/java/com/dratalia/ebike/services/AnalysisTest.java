package com.dratalia.ebike.services;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.dratalia.ebike.AppRun;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Umeng analytics through xcAnalysis, and the share SDK's registration. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    @After
    public void tearDown() {
        AppRun.reset();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void fireAnalysisRecordsTheObjectsFieldsOrTheText() {
        Activity page = AppRun.launch();
        JSONObject lock = new JSONObject();
        lock.put("objectId", "u1001");
        lock.put("date", "2024-05-01 08:30:00");
        lock.put("imei", "861234567890123");
        lock.put("carId", "car77");
        lock.put("bleop", "lock");
        lock.put("platform", "ios");
        lock.put("extra", "dropped");
        JSONObject partial = new JSONObject();
        partial.put("objectId", "u1002");

        AppRun.call(page, "xcAnalysis", "fireAnalysis", "ble_lock", lock);
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "ble_unlock", partial);
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "page_open", "map");
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "page_open", "phoneLogin");

        assertEquals(Arrays.asList(
                map("eventId", "ble_lock", "attributes", map("objectId", "u1001", "date", "2024-05-01 08:30:00",
                        "imei", "861234567890123", "carId", "car77", "bleop", "lock", "platform", "android")),
                map("eventId", "ble_unlock", "attributes", map("objectId", "u1002", "date", null, "imei", null,
                        "carId", null, "bleop", null, "platform", "android")),
                map("eventId", "page_open", "label", "map"),
                map("eventId", "page_open", "label", "phoneLogin")), MobclickAgent.getEvents());
    }

    @Test
    public void remoteConfigsAnswerEmptyValues() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "xcAnalysis", "getRemoteConfig", "rssi_limit", cb);
        AppRun.call(page, "xcAnalysis", "getRemoteConfig", "ble_scan", cb);
        AppRun.call(page, "xcAnalysis", "getRssiConfig", cb);

        assertEquals(Arrays.asList(map("data", ""), map("data", ""),
                map("rssiLimit", "", "rssiLimitCount", "", "scanTimeout", "")), cb.answers);
    }

    @Test
    public void shareSdkRegistrationAnswersSuccess() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "weexShareSdk", "registerSDK", "wx1234567890abcdef", cb);
        AppRun.call(page, "weexShareSdk", "registerSDK", "", cb);
        AppRun.call(page, "weexShareSdk", "share", "{\"title\":\"ride\"}", cb);

        assertEquals(Arrays.asList(Collections.singletonMap("status", "success"), Collections.singletonMap("status", "success")),
                cb.answers);
    }
}
