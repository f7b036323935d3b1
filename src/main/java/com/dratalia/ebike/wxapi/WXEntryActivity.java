/*
 * Receives WeChat Open SDK callbacks for login, business views and mini-program launches. onCreate
 * passes the launching intent to the SDK, which calls back onReq or onResp. onResp turns each
 * known response type into a local broadcast for in-app receivers. Both callbacks finish the
 * activity.
 */
package com.dratalia.ebike.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = "";
        // The SDK handle is created for this activity and used at once to route the incoming
        // intent.
        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.handleIntent(getIntent(), this);

    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("jsLog", "baseReq::" + baseReq.toString());
        // Requests are only logged; the activity closes so it does not stay on screen.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {


        // the auth response carries a one-time code, so only the error code is logged
        Log.d("jsLog", "wechatCreditScore WXEntryActivity: "+ resp.errCode);

        Log.d("jsLog", "wechatCreditScore WXEntryActivity:" + resp.getType());

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Log.d("jsLog","WXEntryActivity ready to send broadcast");
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
            Intent intent = new Intent("wx_mina_send_auth_callback");
            // Receivers read the array by position: error code as a string, then the auth code,
            // then the state.
            String[] keysValues = new String[]{String.valueOf(sendAuthResp.errCode), sendAuthResp.code, sendAuthResp.state};
            intent.putExtra("wx_mina_send_auth_base_resp", keysValues);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW) {
            WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp) resp;
            Intent intent = new Intent("wx_mina_business_callback");
            intent.putExtra("wx_mina_business_errcode", businessViewResp.errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // This action and extra are also used by WXPayEntryActivity, so one receiver handles
            // mini-program results from both entry points.
            Intent intent = new Intent("wx_mina_result_callback");
            intent.putExtra("wx_mina_result_errcode", resp.errCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Every response, including types not handled above, ends the activity.
        finish();
    }
}
