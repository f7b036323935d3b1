/*
 * Bridges a JavaScript payment request to the Alipay SDK and reports whether it succeeded. callPay
 * starts a background task that runs the blocking PayTask.payV2 call. On the main thread,
 * PayResult parses the task's result map, and the JS callback then receives a map whose only entry
 * is the boolean "suc".
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WXAliPayModule extends WXModule {
    @com.taobao.weex.annotation.JSMethod
    public void callPay(String payInfo, JSCallback callback) {
        // The SDK call blocks, so it runs in an AsyncTask rather than on the calling thread.
        new PayAsyncTask(this, payInfo, callback).execute();
    }


    private static final class PayAsyncTask extends AsyncTask<Void, Void, Map<String, String>> {

        /**
         * A weak reference lets the module be collected while payment runs; in that case
         * doInBackground returns null instead of paying.
         */
        private WeakReference<WXAliPayModule> moduleRef;
        private String payInfo;
        private JSCallback callback;

        public PayAsyncTask(WXAliPayModule module, String payInfo, JSCallback callback) {
            moduleRef = new WeakReference<>(module);
            this.payInfo = payInfo;
            this.callback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {

            if (moduleRef == null || moduleRef.get() == null) {
                return null;
            }

            if (moduleRef.get().mWXSDKInstance == null || moduleRef.get().mWXSDKInstance.getContext() == null) {
                return null;
            }
            // Precondition: the instance's context must be an Activity, because the cast fails
            // otherwise.
            Activity activity = (Activity) moduleRef.get().mWXSDKInstance.getContext();
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(payInfo, true);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);

            // A null result, from a missing module or context, gives a PayResult with every field
            // null. TextUtils.equals(null, "9000") is false, so "suc" comes out false.
            PayResult payResult = new PayResult(result);
            String resultStatus = payResult.getResultStatus();
            if (callback != null) {
                HashMap<String, Object> callbackResult = new HashMap<String, Object>();
                // "9000" is the success status code
                callbackResult.put("suc", TextUtils.equals(resultStatus, "9000"));
                callback.invoke(callbackResult);
            }
        }
    }

    public static final class PayResult {
        private String resultStatus;
        private String result;
        private String memo;

        /**
         * Copies the three known keys from the SDK map and ignores any others. For example,
         * {resultStatus=9000, memo=} gives status "9000", memo "" and result null.
         */
        public PayResult(Map<String, String> resultMap) {
            if (resultMap == null) {
                return;
            }
            for (String key : resultMap.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = resultMap.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = resultMap.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = resultMap.get(key);
                }
            }
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }
    }
}
