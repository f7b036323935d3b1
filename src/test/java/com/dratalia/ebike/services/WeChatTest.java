package com.dratalia.ebike.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.wxapi.WXEntryActivity;
import com.dratalia.ebike.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** WeChat pay, sign-in, credit score and mini program: request out to WeChat, WeChat's reply back to the page. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private static final int WECHAT_8 = 0x28000000;

    @After
    public void tearDown() {
        AppRun.reset();
    }

    private static <T extends BaseResp> T resp(T resp, int errCode) {
        resp.errCode = errCode;
        return resp;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void payRequestIsBuiltFromTheJsonAndWeChatsReplyReachesSuc() throws Exception {
        WeChat.install(WECHAT_8);
        Activity page = AppRun.launch();
        WeChat.requests();
        AppRun.Callback suc = new AppRun.Callback();
        AppRun.Callback fail = new AppRun.Callback();

        AppRun.call(page, "weChatPay", "createPayment", "{\"partnerid\":\"1900000109\",\"prepayid\":\"wx201710\","
                + "\"noncestr\":\"5K8264ILTK\",\"timestamp\":\"1412000000\",\"package\":\"Sign=WXPay\",\"paySign\":\"C380BEC2BF\"}", suc, fail);
        List<Intent> sent = WeChat.requests();
        assertEquals(1, sent.size());
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", sent.get(0).getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(sent.get(0).getExtras());
        assertEquals(Arrays.asList("YOUR_WECHAT_APP_ID", "1900000109", "wx201710", "5K8264ILTK", "1412000000", "Sign=WXPay", "C380BEC2BF"),
                Arrays.asList(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));

        WeChat.reply(WXPayEntryActivity.class, resp(new PayResp(), -2));
        assertEquals(map("suc", false, "errCode", -2), suc.last());
        WeChat.reply(WXPayEntryActivity.class, resp(new PayResp(), 0));
        assertEquals(map("suc", true, "errCode", 0), suc.last());
        assertTrue(fail.answers.isEmpty());

        // a missing key is read as empty, and the OpenSDK refuses a request without a sign
        AppRun.call(page, "weChatPay", "createPayment", "{\"partnerid\":\"1900000110\",\"prepayid\":\"wx201711\"}", suc, fail);
        assertTrue(WeChat.requests().isEmpty());
    }

    @Test
    public void malformedPayJsonSendsNothing() throws Exception {
        WeChat.install(WECHAT_8);
        Activity page = AppRun.launch();
        WeChat.requests();
        AppRun.Callback suc = new AppRun.Callback();
        AppRun.Callback fail = new AppRun.Callback();

        AppRun.call(page, "weChatPay", "createPayment", "{partnerid:", suc, fail);

        assertTrue(WeChat.requests().isEmpty());
        assertTrue(suc.answers.isEmpty() && fail.answers.isEmpty());
    }

    @Test
    public void wxCodeAsksForUserInfoAndWeChatsAuthReplyReachesTheCallback() throws Exception {
        WeChat.install(WECHAT_8);
        Activity page = AppRun.launch();
        WeChat.requests();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "creditScoreTool", "getWxCode", cb);
        Intent sent = WeChat.requests().get(0);
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp ok = resp(new SendAuth.Resp(), 0);
        ok.code = "071xYz0w3";
        ok.state = req.state;
        WeChat.reply(WXEntryActivity.class, ok);
        assertEquals(map("code", "071xYz0w3", "state", "wechat_sdk_login", "ErrCode", "0"), cb.last());

        AppRun.call(page, "creditScoreTool", "getWxCode", cb);
        SendAuth.Resp denied = resp(new SendAuth.Resp(), -4);
        denied.state = req.state;
        WeChat.reply(WXEntryActivity.class, denied);
        assertEquals(map("code", null, "state", "wechat_sdk_login", "ErrCode", "-4"), cb.last());
    }

    @Test
    public void creditScoreWithoutASupportingWeChatOnlyAsksToUpgrade() throws Exception {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "order=1", cb);
        assertEquals("请升级微信版本", ShadowToast.getTextOfLatestToast());

        WeChat.install(0x25020400);
        ShadowToast.reset();
        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "order=2", cb);
        assertEquals("请升级微信版本", ShadowToast.getTextOfLatestToast());
        assertTrue(WeChat.QUERIES.toString(), !WeChat.QUERIES.toString().contains("openBusinessView"));
        assertTrue(cb.answers.isEmpty());
    }

    @Test
    public void creditScoreOpensTheBusinessViewAndItsReplyReachesTheCallback() throws Exception {
        WeChat.install(WECHAT_8);
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "mch_id=1230000109", cb);
        assertTrue(WeChat.QUERIES.toString(), WeChat.QUERIES.contains(
                "openBusinessView[YOUR_WECHAT_APP_ID, wxpayScoreUse, mch_id=1230000109, {\"miniProgramType\": 0}, null, null]"));

        WeChat.reply(WXEntryActivity.class, resp(new WXOpenBusinessView.Resp(), 0));
        assertEquals(map("data", 0, "suc", true), cb.last());
        WeChat.reply(WXEntryActivity.class, resp(new WXOpenBusinessView.Resp(), -2));
        assertEquals(map("data", -2, "suc", true), cb.last());
        WeChat.reply(WXEntryActivity.class, resp(new WXOpenBusinessView.Resp(), -1));
        assertEquals(map("data", -1, "suc", false), cb.last());
    }

    @Test
    public void miniProgramLaunchGoesOutAndWeChatsReplyReachesTheCallback() throws Exception {
        WeChat.install(WECHAT_8);
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "event", "openWXMinaApp", "", "pages/index", 0, cb);
        assertEquals("[{suc=false}]", cb.answers.toString());
        assertTrue(WeChat.QUERIES.isEmpty());

        AppRun.call(page, "event", "openWXMinaApp", "gh_d43f693ca31f", "pages/pay?id=7", 2, cb);
        AppRun.call(page, "event", "openWXMinaApp", "gh_0123456789ab", "pages/index", 5, cb);
        assertEquals(Arrays.asList("launchWXMiniprogram[YOUR_WECHAT_APP_ID, gh_d43f693ca31f, pages/pay?id=7, 2, ]",
                "launchWXMiniprogram[YOUR_WECHAT_APP_ID, gh_0123456789ab, pages/index, 0, ]"), WeChat.QUERIES);

        WeChat.reply(WXPayEntryActivity.class, resp(new WXLaunchMiniProgram.Resp(), 0));
        assertEquals(map("suc", true, "errCode", 0), cb.last());
        WeChat.reply(WXPayEntryActivity.class, resp(new WXLaunchMiniProgram.Resp(), -3));
        assertEquals(map("suc", false, "errCode", -3), cb.last());
    }
}
