/*
 * Weex module exposing registerSDK to JS. It ignores appid and answers any non-null callback with
 * status success.
 */
package com.dratalia.ebike.weex.Module.share;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;

public class WxShareSdkModule extends WXModule {

    @JSMethod
    public void share(String data, JSCallback callback) {
    }

    @JSMethod
    public void registerSDK(String appid, JSCallback callback) {
        // A null callback makes the call a no-op.
        if (null != callback) {
            HashMap<String, String> map = new HashMap<>(1);
            map.put("status", "success");
            callback.invoke(map);
        }
    }
}
