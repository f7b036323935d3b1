// Stand-in for Weex's component registry and factory (the Weex SDK is not served here).
package com.taobao.weex.ui;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Makes the component registered for an element's tag, as the renderer does for each element. */
public class WXComponentFactory {
    private static final Map<String, Class<? extends WXComponent>> components = new LinkedHashMap<>();

    public static void register(String type, Class<? extends WXComponent> clazz) {
        components.put(type, clazz);
    }

    public static Map<String, Class<? extends WXComponent>> getComponents() {
        return components;
    }

    /** Constructs the component, makes its host view and applies the element's attributes. */
    public static WXComponent newInstance(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        Class<? extends WXComponent> clazz = components.get(dom.getType());
        if (clazz == null) {
            throw new IllegalArgumentException("no component registered for " + dom.getType());
        }
        WXComponent component;
        try {
            try {
                component = clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class, boolean.class)
                        .newInstance(instance, dom, parent, false);
            } catch (NoSuchMethodException e) {
                component = clazz.getConstructor(WXSDKInstance.class, WXDomObject.class, WXVContainer.class)
                        .newInstance(instance, dom, parent);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Weex's factory only constructs the component, and the renderer makes its view and
        // applies attributes later. Here both happen at once.
        component.createView();
        component.updateAttrs(dom.getAttrs());
        return component;
    }
}
