// Stand-in for the JPush Android client's result receiver (not served here).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

import java.util.ArrayList;
import java.util.HashSet;

/** Turns the stand-in's RECEIVE_MESSAGE broadcasts into calls of the overridable methods. */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    // Broadcast layout, as JPushInterface sends it.
    private static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String EXTRA_KIND = "kind";
    private static final String EXTRA_SEQUENCE = "sequence";
    private static final String EXTRA_ERROR_CODE = "error_code";
    private static final String EXTRA_TAGS = "tags";
    private static final String EXTRA_ALIAS = "alias";
    private static final String EXTRA_NOTIFICATION_EXTRAS = "notification_extras";
    private static final String KIND_TAGS = "tags";
    private static final String KIND_ALIAS = "alias";
    private static final String KIND_NOTIFICATION_OPENED = "notification_opened";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_NOTIFICATION_OPENED.equals(kind)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationExtras = intent.getStringExtra(EXTRA_NOTIFICATION_EXTRAS);
            onNotifyMessageOpened(context, message);
            return;
        }
        ArrayList<String> tags = intent.getStringArrayListExtra(EXTRA_TAGS);
        JPushMessage message = new JPushMessage(intent.getIntExtra(EXTRA_SEQUENCE, 0),
                intent.getIntExtra(EXTRA_ERROR_CODE, 0),
                tags == null ? null : new HashSet<>(tags),
                intent.getStringExtra(EXTRA_ALIAS));
        if (KIND_TAGS.equals(kind)) {
            onTagOperatorResult(context, message);
        } else if (KIND_ALIAS.equals(kind)) {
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
