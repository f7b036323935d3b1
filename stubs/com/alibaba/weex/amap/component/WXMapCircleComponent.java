// Stand-in for the AMap Weex plugin's circle (not served here): a plain component.
package com.alibaba.weex.amap.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

/** Registered as "weex-amap-circle"; shows an empty View. */
public class WXMapCircleComponent extends WXComponent<View> {
    public WXMapCircleComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * The plugin draws a circle on the map; this draws nothing.
     */
    @Override
    protected View initComponentHostView(Context context) {
        return new View(context);
    }
}
