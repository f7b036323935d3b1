// Stand-in for Weex's image sharpen setting (the Weex SDK is not served here).
package com.taobao.weex.common;

public enum WXImageSharpen {
    UNSHARPEN, SHARPEN
}
