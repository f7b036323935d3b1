// Stand-in for Weex's element node (the Weex SDK is not served here).
package com.taobao.weex.dom;

import java.util.Collections;
import java.util.Map;

/** One element of a rendered page: its ref, tag, attributes and styles. */
public class WXDomObject {
    private final String ref;
    private final String type;
    private final WXAttr attrs;
    private final Map<String, Object> styles;

    public WXDomObject(String ref, String type, Map<String, Object> attrs, Map<String, Object> styles) {
        this.ref = ref;
        this.type = type;
        this.attrs = new WXAttr(attrs == null ? Collections.<String, Object>emptyMap() : attrs);
        this.styles = styles == null ? Collections.<String, Object>emptyMap() : styles;
    }

    public String getRef() {
        return ref;
    }

    public String getType() {
        return type;
    }

    public WXAttr getAttrs() {
        return attrs;
    }

    public Map<String, Object> getStyles() {
        return styles;
    }
}
