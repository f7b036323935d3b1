package com.dratalia.aliyun_oss;

import com.taobao.weex.common.WXModule;

/**
 * Registered by App for pages; no page call reaches a member of it here.
 */
public class WXAliyunOSSModule extends WXModule {
}
