// Stand-in for Weex's own globalEvent module (the Weex SDK is not served here).
package com.taobao.weex.ui.module;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/** Lets a page listen to the global events its instance fires. */
public class WXGlobalEventModule extends WXModule {
    @JSMethod
    public void addEventListener(String eventName, JSCallback callback) {
        mWXSDKInstance.addEventListener(eventName, callback);
    }

    @JSMethod
    public void removeEventListener(String eventName) {
        mWXSDKInstance.removeEventListener(eventName);
    }
}
