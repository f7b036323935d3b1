// Stand-in for Weex's text input component (the Weex SDK is not served here).
package com.taobao.weex.ui.component;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

public abstract class AbstractEditComponentFix extends AbstractEditComponent {
    public AbstractEditComponentFix(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
    }
}
