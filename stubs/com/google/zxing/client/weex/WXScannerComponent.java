// Stand-in for the zxing Weex scanner plugin's scanner view (not served here): a plain component.
package com.google.zxing.client.weex;

import android.content.Context;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/** Registered as "weex-scanner"; shows an empty FrameLayout. */
public class WXScannerComponent extends WXComponent<FrameLayout> {
    public WXScannerComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        return new FrameLayout(context);
    }
}
