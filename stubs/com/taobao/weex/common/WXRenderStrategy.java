// Stand-in for Weex's render strategy flag (the Weex SDK is not served here).
package com.taobao.weex.common;

public enum WXRenderStrategy {
    /**
     * Weex also has APPEND_ONCE.
     */
    APPEND_ASYNC
}
