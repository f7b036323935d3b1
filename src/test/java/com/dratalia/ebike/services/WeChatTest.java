/*
 * Installs a fake WeChat with Peers.installWeChat at a given version, calls the app's WeChat
 * bridge methods and inspects what went out. weChatRequests gives the intents sent to WeChat, and
 * QUERIES lists the OpenSDK calls as text. weChatReplies feeds a response with an error code into
 * the app's WXPayEntryActivity or WXEntryActivity, as WeChat would, and the tests check what then
 * reaches the page's callbacks. startWithWeChat reads weChatRequests once right after launch,
 * before a test's own calls.
 */
package com.dratalia.ebike.services;

import static com.dratalia.ebike.services.Peers.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.*;

import com.dratalia.ebike.*;
import com.dratalia.ebike.wxapi.*;
import com.tencent.mm.opensdk.modelbiz.*;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.modelpay.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** WeChat pay, sign-in, credit score and mini program: the request goes to WeChat, WeChat's reply comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * The version installed when a test expects WeChat to accept requests. The credit score test
     * shows that no install, or 0x25020400, gets the upgrade toast instead.
     */
    private static final int WECHAT_8 = 0x28000000;

    @After
    public void tearDown() {
        AppRun.reset();
    }

    private static Activity startWithWeChat() throws Exception {
        Peers.installWeChat(WECHAT_8);
        Activity page = AppRun.launch();
        weChatRequests();
        return page;
    }

    @Test
    public void payRequestIsBuiltFromTheJsonAndWeChatsReplyReachesSucAndBadJsonSendsNothing() throws Exception {
        Activity page = startWithWeChat();
        AppRun.Callback suc = new AppRun.Callback();
        AppRun.Callback fail = new AppRun.Callback();

        // Each JSON key fills one PayReq field, and appId comes from the app's YOUR_WECHAT_APP_ID
        // rather than the JSON. The request goes to WeChat's WXPayEntryActivity.
        AppRun.call(page, "weChatPay", "createPayment", "{\"partnerid\":\"1900000109\",\"prepayid\":\"wx201710\","
                + "\"noncestr\":\"5K8264ILTK\",\"timestamp\":\"1412000000\",\"package\":\"Sign=WXPay\",\"paySign\":\"C380BEC2BF\"}", suc, fail);
        List<Intent> sent = weChatRequests();
        assertEquals(1, sent.size());
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", sent.get(0).getComponent().getClassName());
        PayReq req = new PayReq();
        req.fromBundle(sent.get(0).getExtras());
        assertEquals(Arrays.asList("YOUR_WECHAT_APP_ID", "1900000109", "wx201710", "5K8264ILTK", "1412000000", "Sign=WXPay", "C380BEC2BF"),
                Arrays.asList(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));

        // Both the failing reply (-2) and the successful one (0) go to the suc callback, with suc
        // telling them apart and errCode passed through. The fail callback is never used.
        weChatReplies(WXPayEntryActivity.class, new PayResp(), -2);
        assertEquals(map("suc", false, "errCode", -2), suc.last());
        weChatReplies(WXPayEntryActivity.class, new PayResp(), 0);
        assertEquals(map("suc", true, "errCode", 0), suc.last());

        // JSON that does not parse sends nothing and answers neither callback.
        AppRun.call(page, "weChatPay", "createPayment", "{partnerid:", suc, fail);
        // a missing key is read as empty, and the OpenSDK refuses a request without a sign
        AppRun.call(page, "weChatPay", "createPayment", "{\"partnerid\":\"1900000110\",\"prepayid\":\"wx201711\"}", suc, fail);
        assertTrue(weChatRequests().isEmpty());
        // Only the two replies above were answered; the refused calls added nothing.
        assertEquals(2, suc.answers.size());
        assertTrue(fail.answers.isEmpty());
    }

    @Test
    public void wxCodeAsksForUserInfoAndWeChatsAuthReplyReachesTheCallback() throws Exception {
        Activity page = startWithWeChat();
        AppRun.Callback cb = new AppRun.Callback();

        // getWxCode sends a SendAuth request with scope snsapi_userinfo. The reply below returns
        // the request's state, as WeChat does.
        AppRun.call(page, "creditScoreTool", "getWxCode", cb);
        Intent sent = weChatRequests().get(0);
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "071xYz0w3";
        ok.state = req.state;
        weChatReplies(WXEntryActivity.class, ok, 0);
        // ErrCode arrives as text, and state is wechat_sdk_login.
        assertEquals(map("ErrCode", "0", "code", "071xYz0w3", "state", "wechat_sdk_login"), cb.last());

        AppRun.call(page, "creditScoreTool", "getWxCode", cb);
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.state = req.state;
        weChatReplies(WXEntryActivity.class, denied, -4);
        // A denied sign-in (-4) still answers, with code null.
        assertEquals(map("ErrCode", "-4", "code", null, "state", "wechat_sdk_login"), cb.last());
    }

    @Test
    public void creditScoreAsksToUpgradeAnOldWeChatAndOtherwiseAnswersTheBusinessView() throws Exception {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        // With no WeChat installed, the call shows the upgrade toast.
        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "order=1", cb);
        assertEquals("请升级微信版本", ShadowToast.getTextOfLatestToast());

        Peers.installWeChat(0x25020400);
        ShadowToast.reset();
        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "order=2", cb);
        assertEquals("请升级微信版本", ShadowToast.getTextOfLatestToast());
        // With the older version it only shows the toast: openBusinessView is never called and the
        // callback gets no answer.
        assertFalse(QUERIES.toString(), QUERIES.toString().contains("openBusinessView"));
        assertTrue(cb.answers.isEmpty());

        Peers.installWeChat(WECHAT_8);
        AppRun.call(page, "creditScoreTool", "callWechatCreditScoreService", "wxpayScoreUse", "mch_id=1230000109", cb);
        // The query string and a fixed miniProgramType 0 extInfo are passed as they are.
        assertTrue(QUERIES.toString(), QUERIES.contains(
                "openBusinessView[YOUR_WECHAT_APP_ID, wxpayScoreUse, mch_id=1230000109, {\"miniProgramType\": 0}, null, null]"));

        weChatReplies(WXEntryActivity.class, new WXOpenBusinessView.Resp(), 0);
        // The reply's error code becomes data. Both 0 and -2 count as suc true, and -1 gives suc
        // false.
        assertEquals(map("suc", true, "data", 0), cb.last());
        weChatReplies(WXEntryActivity.class, new WXOpenBusinessView.Resp(), -2);
        assertEquals(map("suc", true, "data", -2), cb.last());
        weChatReplies(WXEntryActivity.class, new WXOpenBusinessView.Resp(), -1);
        assertEquals(map("suc", false, "data", -1), cb.last());
    }

    @Test
    public void miniProgramLaunchGoesOutAndWeChatsReplyReachesTheCallback() throws Exception {
        Activity page = startWithWeChat();
        AppRun.Callback cb = new AppRun.Callback();

        // An empty user name answers suc false at once and makes no OpenSDK call.
        AppRun.call(page, "event", "openWXMinaApp", "", "pages/index", 0, cb);
        assertEquals(Arrays.asList(map("suc", false)), cb.answers);
        assertTrue(QUERIES.isEmpty());

        AppRun.call(page, "event", "openWXMinaApp", "gh_d43f693ca31f", "pages/pay?id=7", 2, cb);
        AppRun.call(page, "event", "openWXMinaApp", "gh_0123456789ab", "pages/index", 5, cb);
        // Type 2 passes through unchanged, while type 5 is sent as 0.
        assertEquals(Arrays.asList("launchWXMiniprogram[YOUR_WECHAT_APP_ID, gh_d43f693ca31f, pages/pay?id=7, 2, ]",
                "launchWXMiniprogram[YOUR_WECHAT_APP_ID, gh_0123456789ab, pages/index, 0, ]"), QUERIES);

        weChatReplies(WXEntryActivity.class, new WXLaunchMiniProgram.Resp(), 0); // WeChat answers a launch here
        assertEquals(map("suc", true, "errCode", 0), cb.last());
        weChatReplies(WXEntryActivity.class, new WXLaunchMiniProgram.Resp(), -3);
        // Any nonzero error code, here -3, gives suc false with the code passed through.
        assertEquals(map("suc", false, "errCode", -3), cb.last());
    }
}
