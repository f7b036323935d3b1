package com.dratalia.ebike.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.dratalia.ebike.AppRun;

import cn.jpush.android.api.JPushInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** JPush: tag and alias calls answer through the receiver and EventBus; an opened notification reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void tearDown() {
        AppRun.reset();
    }

    private static Map<String, Object> answer(int code, int seq) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("seq", seq);
        return map;
    }

    @Test
    public void tagCallsAnswerCodeAndSequence() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "event", "addTags", Arrays.asList("city_sz", "vip", "vip"), cb, 11);
        AppRun.call(page, "event", "setTags", Arrays.asList("city_gz"), cb, 12);
        AppRun.call(page, "event", "deleteTags", Collections.emptyList(), cb, 13);
        AppRun.call(page, "event", "deleteTags", Arrays.asList("city_gz"), cb, 14);
        AppRun.call(page, "event", "addTags", Arrays.asList("a", "b"), cb, 15);
        AppRun.call(page, "event", "cleanTags", cb, 16);

        assertEquals(Arrays.asList(answer(0, 11), answer(0, 12), answer(1, 13), answer(0, 14), answer(0, 15), answer(0, 16)),
                cb.answers);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("jpush_stub", Context.MODE_PRIVATE)
                .getStringSet("tags", null).isEmpty());
    }

    @Test
    public void aliasCallsAnswerCodeAndSequence() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();
        AppRun.Callback tags = new AppRun.Callback();
        AppRun.call(page, "event", "addTags", Arrays.asList("vip"), tags, 30);

        AppRun.call(page, "event", "setAlias", "user_42", cb, 31);
        AppRun.call(page, "event", "setAlias", "", cb, 32);
        AppRun.call(page, "event", "deleteAlias", cb, 33);

        assertEquals(Arrays.asList(answer(0, 31), answer(1, 32), answer(0, 33)), cb.answers);
        assertEquals(Collections.singletonList(answer(0, 30)), tags.answers);
    }

    @Test
    public void openedNotificationWithSneakIdReachesThePage() {
        Activity page = AppRun.launch();
        AppRun.Callback event = new AppRun.Callback();
        AppRun.call(page, "globalEvent", "addEventListener", "JPushNotification", event);
        Context app = RuntimeEnvironment.getApplication();

        JPushInterface.openNotification(app, "{\"sneakId\":\"9001\",\"type\":\"alarm\"}");
        AppRun.idle();
        JPushInterface.openNotification(app, "{\"sneakId\":\"9002\"}");
        AppRun.idle();
        JPushInterface.openNotification(app, "{\"type\":\"ad\"}");
        JPushInterface.openNotification(app, "{\"sneakId\":\"\"}");
        JPushInterface.openNotification(app, "not json");
        AppRun.idle();

        Map<String, Object> first = answer(0, 0);
        first.put("sneakId", "9001");
        Map<String, Object> second = answer(0, 0);
        second.put("sneakId", "9002");
        assertEquals(Arrays.asList(first, second), event.answers);
    }
}
