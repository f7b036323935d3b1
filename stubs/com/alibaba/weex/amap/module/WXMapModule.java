// Stand-in for the AMap Weex plugin's map module (not served here): a plain module.
package com.alibaba.weex.amap.module;

import com.taobao.weex.common.WXModule;

/** Registered as "amap"; offers no methods. */
public class WXMapModule extends WXModule {
}
