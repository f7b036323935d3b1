/*
 * Drives the app's bridge modules from a launched page with AppRun.call (module, method,
 * arguments, callback) and checks what each AppRun.Callback receives, or what reaches
 * JPushInterface and MobclickAgent. Every test launches its own page, and tearDown calls
 * AppRun.reset after each one. Payment results are fed back through Robolectric's shadow activity
 * result. Tag tests read the jpush_stub SharedPreferences, and analytics tests read the event list
 * kept by MobclickAgent.getEvents().
 */
package com.dratalia.ebike.services;

import static com.dratalia.ebike.services.Peers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;

import com.alibaba.fastjson.*;
import com.dratalia.ebike.*;
import com.umeng.analytics.*;
import com.unionpay.uppay.*;

import cn.jpush.android.api.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

import java.util.*;

/** Alipay, UnionPay, JPush, Umeng analytics and the share SDK, called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * The Robolectric application context. It is used to read the tag set that JPushInterface
     * writes and to open notifications as if the user tapped them.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void aliPayAndUnionPayUnpaidOrWithoutDataAnswerSucFalse() {
        Activity page = AppRun.launch();
        AppRun.Callback first = new AppRun.Callback();
        AppRun.Callback second = new AppRun.Callback();
        // Two Alipay orders, each with its own callback. Neither is paid, so both await() calls
        // must give suc false, and each callback gets exactly one answer of its own.
        AppRun.call(page, "aliPay", "callPay", "app_id=2021000&biz_content={\"out_trade_no\":\"A1\"}&sign=abc", first);
        AppRun.call(page, "aliPay", "callPay", "app_id=2021000&biz_content={\"out_trade_no\":\"A2\"}&sign=def", second);
        assertEquals(map("suc", false), first.await());
        assertEquals(map("suc", false), second.await());

        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "unionPay", "callPay", "201906101612345678901", cb);
        // The UnionPay call starts PayActivity with the order number as the orderInfo extra. The
        // test builds that activity from the same intent and hands its result code and intent back
        // to the page, as Android would on return.
        Intent pay = Peers.started(Peers.component("PayActivity"));
        assertEquals("201906101612345678901", pay.getStringExtra("orderInfo"));
        PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        shadowOf(page).receiveResult(pay, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
        AppRun.idle();
        assertEquals(Arrays.asList(map("suc", false)), cb.answers);

        AppRun.Callback noData = new AppRun.Callback();
        AppRun.call(page, "unionPay", "callPay", "201906101612345678902", noData);
        // A cancelled result with a null data intent must still answer exactly once with suc false
        // rather than leave the callback waiting.
        shadowOf(page).receiveResult(Peers.started(Peers.component("PayActivity")), Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals(Arrays.asList(map("suc", false)), noData.answers);
    }

    @Test
    public void tagAndAliasCallsAnswerTheirOwnCallbackWithCodeAndSequence() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        // The last argument is the sequence echoed in each answer. Trace of the stored set: add
        // gives {city_sz, vip}, since the duplicate collapses in the set; set replaces it with
        // {city_gz}; the empty delete is refused with code 1 and changes nothing; deleting city_gz
        // empties it; add gives {a, b}; clean empties it again, as the preferences check below
        // confirms.
        AppRun.call(page, "event", "addTags", Arrays.asList("city_sz", "vip", "vip"), cb, 11);
        AppRun.call(page, "event", "setTags", Arrays.asList("city_gz"), cb, 12);
        AppRun.call(page, "event", "deleteTags", Collections.emptyList(), cb, 13);
        AppRun.call(page, "event", "deleteTags", Arrays.asList("city_gz"), cb, 14);
        AppRun.call(page, "event", "addTags", Arrays.asList("a", "b"), cb, 15);
        AppRun.call(page, "event", "cleanTags", cb, 16);

        assertEquals(Arrays.asList(map("code", 0, "seq", 11), map("code", 0, "seq", 12), map("code", 1, "seq", 13),
                map("code", 0, "seq", 14), map("code", 0, "seq", 15), map("code", 0, "seq", 16)), cb.answers);
        assertTrue(app.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).getStringSet("tags", null).isEmpty());

        AppRun.Callback alias = new AppRun.Callback();
        // An empty alias is refused with code 1 and nothing is stored, while deleteAlias answers
        // 0.
        AppRun.call(page, "event", "setAlias", "user_42", alias, 31);
        AppRun.call(page, "event", "setAlias", "", alias, 32);
        AppRun.call(page, "event", "deleteAlias", alias, 33);
        assertEquals(Arrays.asList(map("code", 0, "seq", 31), map("code", 1, "seq", 32), map("code", 0, "seq", 33)), alias.answers);
        // The alias answers went only to the alias callback, so cb still holds its six tag
        // answers.
        assertEquals(6, cb.answers.size());
    }

    @Test
    public void openedNotificationWithSneakIdReachesThePage() {
        Activity page = AppRun.launch();
        AppRun.Callback event = new AppRun.Callback();
        AppRun.call(page, "globalEvent", "addEventListener", "JPushNotification", event);

        // Only extras with a non-empty sneakId reach the listener. A missing sneakId, an empty one
        // and text that is not JSON send nothing. Each answer carries code 0, seq 0 and the
        // sneakId, but not other keys such as type.
        for (String extras : new String[]{"{\"sneakId\":\"9001\",\"type\":\"alarm\"}", "{\"sneakId\":\"9002\"}",
                "{\"type\":\"ad\"}", "{\"sneakId\":\"\"}", "not json"}) {
            JPushInterface.openNotification(app, extras);
            AppRun.idle();
        }

        assertEquals(Arrays.asList(map("code", 0, "seq", 0, "sneakId", "9001"), map("code", 0, "seq", 0, "sneakId", "9002")),
                event.answers);
    }

    @Test
    public void fireAnalysisRecordsTheObjectsFieldsOrTheText() {
        Activity page = AppRun.launch();
        JSONObject lock = new JSONObject(map("objectId", "u1001", "date", "2024-05-01 08:30:00", "imei", "861234567890123",
                "carId", "car77", "bleop", "lock", "platform", "ios", "extra", "dropped"));

        AppRun.call(page, "xcAnalysis", "fireAnalysis", "ble_lock", lock);
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "ble_unlock", new JSONObject(map("objectId", "u1002")));
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "page_open", "map");
        AppRun.call(page, "xcAnalysis", "fireAnalysis", "page_open", "phoneLogin");

        // For an object, exactly six attributes are recorded. Missing keys become null, unknown
        // keys such as extra are dropped, and platform is always android whatever the page sent,
        // so ios is overwritten. A plain text argument is recorded as the event's label instead.
        assertEquals(Arrays.asList(
                map("eventId", "ble_lock", "attributes", map("objectId", "u1001", "date", "2024-05-01 08:30:00",
                        "imei", "861234567890123", "carId", "car77", "bleop", "lock", "platform", "android")),
                map("eventId", "ble_unlock", "attributes", map("objectId", "u1002", "date", null, "imei", null,
                        "carId", null, "bleop", null, "platform", "android")),
                map("eventId", "page_open", "label", "map"),
                map("eventId", "page_open", "label", "phoneLogin")), MobclickAgent.getEvents());
    }

    @Test
    public void configsAndShareRegistrationAnswerAsWritten() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        // Six calls but five answers: both remote config keys give empty data, getRssiConfig gives
        // three empty strings, registerSDK succeeds even with an empty id, and share answers
        // nothing.
        AppRun.call(page, "xcAnalysis", "getRemoteConfig", "rssi_limit", cb);
        AppRun.call(page, "xcAnalysis", "getRemoteConfig", "ble_scan", cb);
        AppRun.call(page, "xcAnalysis", "getRssiConfig", cb);
        AppRun.call(page, "weexShareSdk", "registerSDK", "wx1234567890abcdef", cb);
        AppRun.call(page, "weexShareSdk", "registerSDK", "", cb);
        AppRun.call(page, "weexShareSdk", "share", "{\"title\":\"ride\"}", cb);

        assertEquals(Arrays.asList(map("data", ""), map("data", ""), map("rssiLimit", "", "rssiLimitCount", "", "scanTimeout", ""),
                map("status", "success"), map("status", "success")), cb.answers);
    }
}
