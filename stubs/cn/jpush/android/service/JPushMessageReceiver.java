// Stand-in for the JPush Android client's result receiver (not served here).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.ArrayList;
import java.util.HashSet;

/** Turns the stand-in's RECEIVE_MESSAGE broadcasts into calls of the overridable methods. */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    /**
     * Only tag, alias and opened-notification broadcasts reach a callback here, and a missing
     * sequence or error code reads as 0. JPush's receiver also delivers custom messages,
     * registration and connection events.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !JPushInterface.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(JPushInterface.EXTRA_KIND);
        if (JPushInterface.KIND_NOTIFICATION_OPENED.equals(kind)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_EXTRAS);
            onNotifyMessageOpened(context, message);
            return;
        }
        ArrayList<String> tags = intent.getStringArrayListExtra(JPushInterface.EXTRA_TAGS);
        JPushMessage message = new JPushMessage(intent.getIntExtra(JPushInterface.EXTRA_SEQUENCE, 0),
                intent.getIntExtra(JPushInterface.EXTRA_ERROR_CODE, 0),
                tags == null ? null : new HashSet<>(tags),
                intent.getStringExtra(JPushInterface.EXTRA_ALIAS));
        if (JPushInterface.KIND_TAGS.equals(kind)) {
            onTagOperatorResult(context, message);
        } else if (JPushInterface.KIND_ALIAS.equals(kind)) {
            onAliasOperatorResult(context, message);
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    /** Never called: the app makes no check-tag request. */
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    /** Never called: the app sets no mobile number. */
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }
}
