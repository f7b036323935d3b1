package com.dratalia.ebike.weex.Module;

import com.taobao.weex.common.WXModule;

/**
 * Registered by App for pages; no page call reaches a member of it here.
 */
public class Communication extends WXModule {
}
