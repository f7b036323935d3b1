// Stand-in for Weex's callback into a page (the Weex SDK is not served here).
package com.taobao.weex.bridge;

/** A page's callback: invoke answers once, invokeAndKeepAlive keeps it for later answers. */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
