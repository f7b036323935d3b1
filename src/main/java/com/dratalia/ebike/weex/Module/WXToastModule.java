/*
 * Shows and hides one shared ProgressDialog for Weex JavaScript, either as a loading indicator or
 * as a timed message. showLoading and showToast create the dialog and a HideRunnable on first use,
 * set the message, post the show to the main-thread handler and schedule HideRunnable to hide it.
 * hideLoading replaces any pending work with its own delayed hide. Each of the three first clears
 * every pending message on the handler, so the latest call decides when the dialog hides.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;

public class WXToastModule extends WXModule {

    /**
     * 18000 ms, so a loading dialog hides itself after 18 seconds when hideLoading is not called.
     */
    public final static int AUTO_HIDE_DELAY = 18000;
    /**
     * Bound to the main looper so show and hide run on the UI thread, whatever thread the JS
     * method is called from.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgressDialog;
    private HideRunnable hideRunnable;

    @JSMethod
    public void hideLoading(String msg, int secDelay) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(msg);
            if (hideRunnable != null) {
                // Drops every pending post on this handler, including the queued show and the
                // auto-hide, which leaves only the delayed hide below.
                mHandler.removeCallbacksAndMessages(null);
            }
            hideRunnable.callback = null;
            // secDelay is in seconds, so 2 becomes 2000 ms. This hide invokes no JS callback.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.hide();
                }
            }, secDelay * 1000);
        }
    }
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Dismiss, unlike the hide used elsewhere, removes the dialog's window before the activity
        // goes away.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @JSMethod
    public void showLoading(final String msg, final JSCallback callback) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            // The dialog and HideRunnable are created once. Later calls reuse them and hand
            // HideRunnable their own callback.
            hideRunnable = new HideRunnable(mProgressDialog, callback);
        }
        mProgressDialog.setCancelable(false);
        if (mWXSDKInstance == null) {
            return;
        }
        if (mWXSDKInstance.getContext() instanceof Activity && ((Activity) mWXSDKInstance.getContext()).isFinishing()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mProgressDialog.setMessage(msg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
        // Auto-hides after AUTO_HIDE_DELAY milliseconds. HideRunnable then invokes the JS callback.
        hideRunnable.callback = callback;
        mHandler.postDelayed(hideRunnable, AUTO_HIDE_DELAY);
    }

    @JSMethod
    public void showToast(String msg, final int secDelay) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, null);
        }
        mProgressDialog.setCancelable(false);
        if (mWXSDKInstance == null) {
            return;
        }
        if (mWXSDKInstance.getContext() instanceof Activity && ((Activity) mWXSDKInstance.getContext()).isFinishing()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mProgressDialog.setMessage(msg);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
            }
        });
        // The delay here is secDelay seconds rather than AUTO_HIDE_DELAY; for example, 3 gives
        // 3000 ms.
        mHandler.postDelayed(hideRunnable, secDelay * 1000);
    }

    /**
     * Hides the dialog, then calls the JS callback with an empty string. The dialog is held
     * weakly, so once it has been collected the run does nothing.
     */
    private static class HideRunnable implements Runnable {
        public JSCallback callback;
        private WeakReference<ProgressDialog> dialogRef;

        public HideRunnable(ProgressDialog dialog, JSCallback callback) {
            dialogRef = new WeakReference<ProgressDialog>(dialog);
            this.callback = callback;
        }

        @Override
        public void run() {
            if (dialogRef.get() != null) {
                dialogRef.get().hide();
                if (callback != null) {
                    callback.invoke("");
                }
            }
        }
    }
}
