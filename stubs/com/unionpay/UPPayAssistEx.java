// Stand-in for the UnionPay payment client (not served here): starts the stand-in pay activity, which answers unpaid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

/** Opens com.unionpay.uppay.PayActivity for result; the result reaches the caller's onActivityResult. */
public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    public static void startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("mode", mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
