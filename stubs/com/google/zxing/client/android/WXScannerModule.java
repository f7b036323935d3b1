// Stand-in for the zxing Weex scanner plugin's module (not served here): a plain module.
package com.google.zxing.client.android;

import com.taobao.weex.common.WXModule;

/** Registered as "weex-xc-scanner"; offers no methods. */
public class WXScannerModule extends WXModule {
}
