// Stand-in for the AMap Weex plugin's map view (not served here): a plain component.
package com.alibaba.weex.amap.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/** Registered as "weex-amap"; shows an empty FrameLayout. */
public class WXMapViewComponent extends WXComponent<FrameLayout> {
    public WXMapViewComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        return new FrameLayout(context);
    }
}
