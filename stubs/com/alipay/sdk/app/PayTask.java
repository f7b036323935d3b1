// Stand-in for the Alipay payment client (not served here): no payment can be made, so every order comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Answers every order as cancelled by the user (resultStatus "6001"); never "9000". */
public class PayTask {
    private static final String TAG = "PayTaskStub";
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i(TAG, "payV2 from " + (activity == null ? null : activity.getClass().getName())
                + ": unpaid, order " + orderInfo);
        Map<String, String> result = new HashMap<>();
        // The order string is never sent or checked; the real client sends it to the payment
        // service and returns that service's status.
        result.put("resultStatus", "6001");
        result.put("memo", "payment cancelled: no payment service here");
        result.put("result", "");
        return result;
    }
}
