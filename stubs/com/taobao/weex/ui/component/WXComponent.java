// Stand-in for Weex's component base class (the Weex SDK is not served here).
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.lang.reflect.Method;
import java.util.Map;

/** A rendered element: its host view, made by initComponentHostView, and its attribute setters. */
public abstract class WXComponent<T extends View> {
    private final WXSDKInstance instance;
    private final WXDomObject dom;
    private final WXVContainer parent;
    private T hostView;

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        this.instance = instance;
        this.dom = dom;
        this.parent = parent;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        return hostView;
    }

    public WXSDKInstance getInstance() {
        return instance;
    }

    public WXDomObject getDomObject() {
        return dom;
    }

    public String getRef() {
        return dom.getRef();
    }

    /** Makes the host view, sized by the width and height styles, inside the parent or the page root. */
    public void createView() {
        hostView = initComponentHostView(instance.getContext());
        hostView.setLayoutParams(new ViewGroup.LayoutParams(size("width"), size("height")));
        ViewGroup host = parent != null ? (ViewGroup) parent.getHostView() : instance.getContainerView();
        if (host != null) {
            host.addView(hostView);
        }
    }

    /**
     * Sizes come straight from the width and height styles as whole pixels in this stub, while
     * Weex sizes its views from its layout pass.
     */
    private int size(String style) {
        Object value = dom.getStyles().get(style);
        return value == null ? ViewGroup.LayoutParams.WRAP_CONTENT : Integer.parseInt(value.toString());
    }

    /**
     * Calls the @WXComponentProp setter of each attribute, as the renderer does; a setter that
     * overrides an annotated one (WXImage.setSrc) is called in its place.
     */
    public void updateAttrs(Map<String, Object> attrs) {
        for (Map.Entry<String, Object> attr : attrs.entrySet()) {
            for (Method method : getClass().getMethods()) {
                WXComponentProp prop = propOf(method);
                if (prop != null && prop.name().equals(attr.getKey())) {
                    try {
                        method.invoke(this, TypeUtils.castToJavaBean(attr.getValue(), method.getParameterTypes()[0]));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static WXComponentProp propOf(Method method) {
        for (Class<?> c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            try {
                WXComponentProp prop = c.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(WXComponentProp.class);
                if (prop != null) {
                    return prop;
                }
            } catch (NoSuchMethodException e) {
                // not declared at this level
            }
        }
        return null;
    }
}
