/*
 * Empty subclass of the JPush JCommonService that adds no behaviour.
 */
package com.dratalia.ebike.weex.Module.jpush;

import cn.jpush.android.service.JCommonService;

public class WXJPushService extends JCommonService {
}
