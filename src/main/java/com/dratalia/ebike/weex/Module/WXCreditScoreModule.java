/*
 * Bridges two WeChat requests from Weex JavaScript to the native WeChat SDK and carries their
 * results back to the page. callWechatCreditScoreService opens a business view and getWxCode
 * starts an authorization. Each one first registers a LocalBroadcastManager receiver for its own
 * action, at most once, and stores the caller's JSCallback in a field. The results arrive later as
 * local broadcasts, and the inner receivers turn them into maps for whichever callback was stored
 * last. onActivityDestroy unregisters the receivers.
 */
package com.dratalia.ebike.weex.Module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXCreditScoreModule extends WXModule {
    /**
     * Action and extra key for the authorization result. The extra holds a string array that is
     * read as error code, code and state, in that order.
     */
    public static final String WX_MINA_SEND_AUTH_CALLBACK = "wx_mina_send_auth_callback";
    public static final String WX_MINA_SEND_AUTH_BASE_RESP = "wx_mina_send_auth_base_resp";

    /**
     * Action and extra key for the business view result. The extra holds an int error code.
     */
    public static final String WX_MINA_BUSINESS_CALLBACK = "wx_mina_business_callback";
    public static final String WX_MINA_BUSINESS_ERRCODE = "wx_mina_business_errcode";
    /**
     * Receivers are created lazily and kept so that each is registered once and can be
     * unregistered on destroy. Every new request overwrites its callback field, so only the latest
     * caller receives a result.
     */
    private GetOpenIdBroadCastReceiver receiver;
    private JSCallback callback;
    private JSCallback businessCallback;
    private MinaBusinessBroadCastReceiver businessReceiver;

    /**
     * The null check means repeated service calls register only one receiver. Without it, each
     * call would add another receiver and the callback would fire once per registration.
     */
    private void registerMinaBusinessReceiver() {
        if (businessReceiver == null) {
            businessReceiver = new MinaBusinessBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WX_MINA_BUSINESS_CALLBACK);
            LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).registerReceiver(businessReceiver, filter);
        }
    }

    public final class MinaBusinessBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WX_MINA_BUSINESS_CALLBACK.equals(action)) {
                //通过action辨别不同的广播
                Map map = new HashMap<>(2);
                // -100 is the value used when the broadcast carries no error code extra.
                int ret = intent.getIntExtra(WX_MINA_BUSINESS_ERRCODE, -100);
                // Both success and user cancel set suc to true. The raw code still goes out under
                // data, so JS can tell the two apart.
                map.put("suc", (ret == BaseResp.ErrCode.ERR_OK || ret == BaseResp.ErrCode.ERR_USER_CANCEL));
                map.put("data", ret);
                if(businessCallback != null) {
                    businessCallback.invoke(map);
                }
            }
        }
    }

    private void registerMinaReceiver() {
        Log.d("WXCreditScoreModule", "use registerMinaReceiver---");
        if (receiver == null) {
            Log.d("WXCreditScoreModule", "receiver is null , ready to register");
            receiver = new GetOpenIdBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WX_MINA_SEND_AUTH_CALLBACK);
            LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).registerReceiver(receiver, filter);
        }
    }

    @JSMethod
    public void callWechatCreditScoreService(String businessType, String query, JSCallback callback) {
        Log.d("WXCreditScoreModule", "callWechatCreditScoreService businessType：" + businessType);
        Log.d("WXCreditScoreModule", "callWechatCreditScoreService query：" + query);
        // The receiver and callback are set up before the request is sent, because the result
        // comes back asynchronously by broadcast.
        registerMinaBusinessReceiver();
        businessCallback = callback;
        IWXAPI wxapi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), "YOUR_WECHAT_APP_ID", true);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        // If WeChat reports a supported API level below the business view level, a toast is shown
        // instead and the JS callback is never invoked.
        if (wxapi.getWXAppSupportAPI() >= Build.OPEN_BUSINESS_VIEW_SDK_INT) {
            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = businessType;
            req.query = query;
            req.extInfo = "{\"miniProgramType\": 0}";
            boolean ret = wxapi.sendReq(req);
            Log.d("jsLog", "callWechatCreditScoreService ret：" + ret);
        } else {
            Toast.makeText(mWXSDKInstance.getContext(), "请升级微信版本", Toast.LENGTH_SHORT).show();
        }
    }

    @JSMethod
    public void getWxCode(JSCallback jsCallback) {
        Log.d("WXCreditScoreModule", "native call getWxCode");
        // As with the business flow, the receiver is registered and the callback stored before
        // sendReq, so the broadcasted result has somewhere to go.
        registerMinaReceiver();
        callback = jsCallback;
        IWXAPI wxApi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(),"YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is sent with the request; the receiver later reports a state value as the
        // third array element.
        req.state = "wechat_sdk_login";
        wxApi.sendReq(req);
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Context context = mWXSDKInstance.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            if (businessReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(businessReceiver);
            }
        }
    }

    public final class GetOpenIdBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WXCreditScoreModule", "GetOpenIdBroadCastReceiver onReceive action::" + action);
            if (WX_MINA_SEND_AUTH_CALLBACK.equals(action)) {
                //通过action辨别不同的广播
                String[] ret = intent.getStringArrayExtra(WX_MINA_SEND_AUTH_BASE_RESP);
                Map map = new HashMap<>(3);
                // The index order is fixed: 0 is the error code, 1 the code and 2 the state. The
                // array must hold at least three elements.
                map.put("ErrCode", ret[0]);
                map.put("code", ret[1]);
                map.put("state", ret[2]);
                if(callback != null) {
                    callback.invoke(map);
                }
            }
        }
    }
}
