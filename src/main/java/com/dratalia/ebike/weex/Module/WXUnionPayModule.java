/*
 * Starts a UnionPay payment from Weex JavaScript and reports the outcome through the JS callback
 * passed to callPay. The callback is kept in payCallback and used at most once. onActivityResult
 * answers with a map whose "suc" entry is true only when the "pay_result" extra equals "success",
 * ignoring case, and then clears the callback.
 */
package com.dratalia.ebike.weex.Module;

import android.content.Intent;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;

public class WXUnionPayModule extends WXModule {
    private JSCallback payCallback;
    private String serverMode = "00";

    @JSMethod
    public void callPay(String orderInfo, JSCallback callback) {
        UPPayAssistEx.startPay(mWXSDKInstance.getContext(), null, null, orderInfo, serverMode);
        payCallback = callback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.getExtras() != null) {
            String result = data.getExtras().getString("pay_result");
            if (payCallback != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("suc", "success".equalsIgnoreCase(result));
                payCallback.invoke(map);
                payCallback = null;
            }
        } else if (payCallback != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("suc", false);
            payCallback.invoke(map);
            payCallback = null;
        }
    }
}
