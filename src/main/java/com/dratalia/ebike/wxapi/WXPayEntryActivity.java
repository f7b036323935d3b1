/*
 * Receives WeChat Pay and mini-program launch results from the WeChat Open SDK and rebroadcasts
 * them locally. Intents arrive through onCreate or onNewIntent and are passed to the SDK, which
 * calls onResp.
 */
package com.dratalia.ebike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {


    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = "";
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq baseReq) {

        // The whole request is serialized with fastjson only for the log. Unlike onResp, this does
        // not finish the activity.
        Log.d("onReq resp", JSON.toJSONString(baseReq));
    }


    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("jsLog", "onResp resp" + JSON.toJSONString(baseResp));
        Log.d("jsLog", "onResp type" + baseResp.getType());
        // The pay error code is sent as an int extra under "wx_pay_result_errcode". Other response
        // types broadcast nothing, though the activity still finishes.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("wx_pay_result_callback");
            intent.putExtra("wx_pay_result_errcode", baseResp.errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            Intent intent = new Intent("wx_mina_result_callback");
            intent.putExtra("wx_mina_result_errcode", baseResp.errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finish();

    }
}
