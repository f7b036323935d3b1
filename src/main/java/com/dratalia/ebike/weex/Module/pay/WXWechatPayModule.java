/*
 * Weex module that starts a WeChat Pay request from a JSON string sent by JS and reports the
 * result back through a local broadcast. createPayment first makes sure a PayResultReceiver is
 * registered and stores the JS callbacks. It then builds a PayReq from the JSON fields and sends
 * it through a newly created IWXAPI. The outcome must arrive as a LocalBroadcastManager broadcast
 * of WX_PAY_RESULT_CALLBACK carrying WX_PAY_RESULT_ERRCODE. The receiver then invokes the stored
 * success callback. Destroying the activity unregisters the receiver.
 */
package com.dratalia.ebike.weex.Module.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXWechatPayModule extends WXModule {

    public static final String CONST_PAY_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Action the receiver listens for on LocalBroadcastManager. A sender must broadcast through
     * the local manager, because a Context.sendBroadcast is not delivered to this receiver.
     */
    public static final String WX_PAY_RESULT_CALLBACK = "wx_pay_result_callback";

    /**
     * Int extra holding the SDK BaseResp error code. onReceive falls back to -100 when it is
     * missing.
     */
    public static final String WX_PAY_RESULT_ERRCODE = "wx_pay_result_errcode";

    private JSCallback payCallback;
    private JSCallback failCallback;

    private PayResultReceiver receiver;

    private IWXAPI payApi;

    /**
     * The null check means that calling this from both onActivityCreate and createPayment
     * registers the receiver only once.
     */
    private void registerPayResultCallback() {
        if (null == receiver) {
            final Context context = this.mWXSDKInstance.getContext();
            receiver = new PayResultReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WX_PAY_RESULT_CALLBACK);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    @JSMethod
    public void createPayment(String dataString, JSCallback suc, JSCallback fail) {
        // The receiver is registered before the request is sent, so a result broadcast cannot
        // arrive before a listener exists.
        registerPayResultCallback();
        payCallback = suc;
        failCallback = fail;


        // A new IWXAPI is created and registered with the app id on every payment call.
        payApi = WXAPIFactory.createWXAPI(this.mWXSDKInstance.getContext(), null);
        payApi.registerApp(CONST_PAY_ID);
        Log.d("createPayment", dataString);

        PayReq req = new PayReq();
        // If dataString is not valid JSON, nothing is sent and no JS callback is invoked.
        try {
            JSONObject j = new JSONObject(dataString);

            req.appId = CONST_PAY_ID;
            // Missing keys become empty strings through optString. The signature is read from the
            // key paySign, not sign.
            req.partnerId = j.optString("partnerid");
            req.prepayId = j.optString("prepayid");
            req.nonceStr = j.optString("noncestr");
            req.timeStamp = j.optString("timestamp");
            req.packageValue = j.optString("package");
            req.sign = j.optString("paySign");

            payApi.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onActivityBack() {
        return super.onActivityBack();
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        registerPayResultCallback();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        Log.d("paymodule resp", "activity destroy called");
        Context context = this.mWXSDKInstance.getContext();
        if (null != context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
    }

    private final class PayResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WX_PAY_RESULT_CALLBACK.equals(intent.getAction())) {
                // Example: an errCode equal to ERR_OK yields {suc: true, errCode}. A broadcast
                // without the extra yields errCode -100 and suc false.
                HashMap<String, Object> map = new HashMap<>(2);

                int errCode = intent.getIntExtra(WX_PAY_RESULT_ERRCODE, -100);
                map.put("suc", errCode == BaseResp.ErrCode.ERR_OK);
                map.put("errCode", errCode);

                // Both success and failure go to payCallback and are told apart by suc. Nothing is
                // reported when createPayment has not run yet.
                if (null != payCallback) {
                    payCallback.invoke(map);
                }
            }
        }
    }
}
