/*
 * Receives JPush SDK callbacks and turns some of them into JPushCallbackEvent posts on the default
 * EventBus. Alias and tag results carry the error code and sequence. Notification opens carry the
 * sneakId read from the notification extras. Check-tag and mobile-number results are only logged.
 * Each override does its own work first and then calls super.
 */
package com.dratalia.ebike.weex.Module.jpush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WXJpushMessageReceiver extends JPushMessageReceiver {
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d("JPUSH", jPushMessage.toString());
        // The WXMainPageActivity subscriber forwards only Click events, so it drops this Alias
        // event.
        EventBus.getDefault().post(new JPushCallbackEvent("Alias",jPushMessage.getErrorCode(), jPushMessage.getSequence()));
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d("JPUSH", jPushMessage.toString());
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d("JPUSH", jPushMessage.toString());
        super.onMobileNumberOperatorResult(context, jPushMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // If the extras are not valid JSON, the parse fails and extras stay null, so no event is
        // posted.
        JSONObject extras = null;
        try {
            extras = new JSONObject(notificationMessage.notificationExtras);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (extras != null){
            String sneakId = extras.optString("sneakId");
            // optString returns an empty string for a missing key, so a notification without
            // sneakId posts nothing.
            if (!TextUtils.isEmpty(sneakId)) {
                JPushCallbackEvent event = new JPushCallbackEvent("Click", sneakId);
                EventBus.getDefault().post(event);
            }
        }
        super.onNotifyMessageOpened(context, notificationMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d("JPUSH", jPushMessage.toString());
        // As with Alias, the main page subscriber ignores Tags events.
        EventBus.getDefault().post(new JPushCallbackEvent("Tags",jPushMessage.getErrorCode(),jPushMessage.getSequence()));
        super.onTagOperatorResult(context, jPushMessage);
    }
}
