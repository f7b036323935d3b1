// Stand-in for Weex's image quality setting (the Weex SDK is not served here).
package com.taobao.weex.dom;

public enum WXImageQuality {
    ORIGINAL, LOW, NORMAL, HIGH, AUTO
}
