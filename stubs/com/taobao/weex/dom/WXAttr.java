// Stand-in for Weex's element attributes (the Weex SDK is not served here).
package com.taobao.weex.dom;

import com.taobao.weex.common.WXImageSharpen;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WXAttr extends HashMap<String, Object> {
    public WXAttr(Map<String, Object> attrs) {
        super(attrs);
    }

    public WXImageSharpen getImageSharpen() {
        return "sharpen".equals(get("sharpen")) ? WXImageSharpen.SHARPEN : WXImageSharpen.UNSHARPEN;
    }

    public WXImageQuality getImageQuality() {
        Object quality = get("quality");
        // An unknown quality string makes valueOf throw IllegalArgumentException here, where Weex
        // falls back to AUTO.
        return quality == null ? WXImageQuality.AUTO : WXImageQuality.valueOf(quality.toString().toUpperCase(Locale.ROOT));
    }
}
