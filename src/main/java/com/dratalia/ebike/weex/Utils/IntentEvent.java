/*
 * Carries one Intent as an event payload for subscribers such as WXPageActivity.
 */
package com.dratalia.ebike.weex.Utils;

import android.content.Intent;

/**
 * Intent消息
 */
public class IntentEvent {
    public Intent intent;
    public IntentEvent(Intent intent) {
        this.intent = intent;
    }
}
