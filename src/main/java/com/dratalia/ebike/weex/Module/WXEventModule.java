/*
 * Exposes native page navigation, QR scanning, JPush alias and tag calls, and WeChat mini program
 * launching to Weex JavaScript. Navigation uses JsFileManager to turn a router into a JS bundle
 * URL and starts WXPageActivity for a result. onActivityResult then passes the scan text to its
 * callback, or fires returned page data as a PageData global event. The push methods register the
 * module on EventBus and keep one callback per kind; the outcome arrives as a JPushCallbackEvent,
 * and onActivityStop unregisters the module. Mini program launches report back through a local
 * broadcast receiver that is registered once and removed on destroy.
 */
package com.dratalia.ebike.weex.Module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.WXEnvironment;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dratalia.ebike.Application.App;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;
import com.dratalia.ebike.weex.Utils.JsFileManager;
import com.dratalia.ebike.weex.Utils.JsonUtils;
import com.dratalia.ebike.weex.Utils.WXPageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module for Weex
 */
public class WXEventModule extends WXModule {

    /**
     * Extra key put on page intents; openURL stores the inverse of backPressEnabled under it.
     */
    public static final String DISABLE_BACK_PRESSED = "disable_back_pressed";
    /**
     * Action and int extra key of the local broadcast that MinaBroadCastReceiver turns into the
     * mini program launch result.
     */
    public static final String WX_MINA_RESULT_ERRCODE = "wx_mina_result_errcode";   //拉起小程序结果码
    public static final String WX_MINA_RESULT_CALLBACK = "wx_mina_result_callback";  //拉起小程序回调指令
    private JSCallback openWxCallback;
    private MinaBroadCastReceiver receiver;
    private static final String TAG = WXEventModule.class.getSimpleName();
    private static final String REG = "[^a-zA-Z]";

    /**
     * A second tap within 1000 ms exits the app. For example, a tap at 5000 ms shows the toast and
     * stores 5000. A tap at 5600 ms (gap 600) exits. A tap at 6200 ms instead (gap 1200) would
     * show the toast again.
     */
    @JSMethod
    public void interceptBack() {
        //quick exit by double click
        if (SystemClock.elapsedRealtime() - lastTime > 1000) {
            lastTime = SystemClock.elapsedRealtime();
            Toast.makeText(App.getContext()!= null ? App.getContext() : mWXSDKInstance.getContext(), R.string.tap_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            ActivityStack.getInstance().exitApp();
        }
    }

    /**
     * RESULT_OK is set only when data is non-null. Otherwise the activity finishes with the
     * default result, which onActivityResult ignores, so no PageData event fires.
     */
    @JSMethod
    public void back(String data) {
        Intent intent = new Intent();
        if (data != null) {
            intent.putExtra("passData", data);
            ((Activity) mWXSDKInstance.getContext()).setResult(Activity.RESULT_OK, intent);
        }

        ((Activity) mWXSDKInstance.getContext()).finish();
    }

    /**
     * Resolves the router to its bundle URL and passes the intent to ActivityStack.navigateTo,
     * keyed by the router. The intent is tagged with this instance id and uses the router as its
     * action.
     */
    @JSMethod
    public void backToPage(String router, String data) {
        String url = JsFileManager.getInstance().getJsFileUrl(router);

        final Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("instanceId", mWXSDKInstance.getInstanceId());
        intent.setAction(router);
        if (data != null) {
            intent.putExtra("passData", data);
        }

        ActivityStack.getInstance().navigateTo(router, intent);
    }

    /**
     * Time of the last back tap in elapsedRealtime milliseconds, shared across interceptBack
     * calls. The starting value of 0 normally makes the first tap show the toast.
     */
    private long lastTime = 0;


    /**
     * There are two paths. With a local bundle URL the page opens at once and an update is fetched
     * afterwards. Without one, opening waits for the remote version check.
     */
    @JSMethod()
    public void openURL(final String router, final String data, final boolean backPressEnabled, final boolean finishCurrent) {
        final Context context = mWXSDKInstance.getContext();
        String url = JsFileManager.getInstance().getJsFileUrl(router);

        final Intent intent = new Intent(context, WXPageActivity.class);
        if (url != null) {
            intent.putExtra("router", router);
            intent.putExtra("url", url);
            intent.putExtra("data", data);
            intent.putExtra(DISABLE_BACK_PRESSED, !backPressEnabled);
            ((Activity) context).startActivityForResult(intent, backDataRequestCode);
            if (finishCurrent && context instanceof Activity) {
                ((Activity) context).finish();
            }

            // check for new version
            JsFileManager.getInstance().checkRemoteVersion(router, new JsFileManager.UpdateCallback() {
                @Override
                public void onResult(boolean hasUpdate, String newUrl) {
                    if (hasUpdate) {
                        JsFileManager.getInstance().downloadJsFile(newUrl, context);
                    }
                }
            });
        } else {
            // The page opens only if the remote check reports an update, using newUrl as both
            // router and url. With no update, nothing opens and nothing is reported to JS.
            JsFileManager.getInstance().checkRemoteVersion(router, new JsFileManager.UpdateCallback() {
                @Override
                public void onResult(boolean hasUpdate, String newUrl) {
                    if (hasUpdate) {
                        intent.putExtra("router", newUrl);
                        intent.putExtra("url", newUrl);
                        intent.putExtra("data", data);
                        intent.putExtra(DISABLE_BACK_PRESSED, !backPressEnabled);
                        ((Activity) context).startActivityForResult(intent, backDataRequestCode);
                        if (finishCurrent && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                        JsFileManager.getInstance().downloadJsFile(newUrl, context);
                    }
                }
            });
        }
    }

    private static final int scanRequestCode = 200;
    private static final int backDataRequestCode = 201;
    private JSCallback scanCallback;
    private JSCallback tagCallback;
    private JSCallback aliasCallback;

    /**
     * The callback is stored only after camera permission is granted. On denial, only a toast is
     * shown and the callback is never invoked.
     */
    @JSMethod()
    public void scanCode(final JSCallback callback) {
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        if (activity == null) {
            return;
        }

        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent(activity, CaptureActivity.class);
                        scanCallback = callback;
                        activity.startActivityForResult(intent, scanRequestCode);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(activity, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Toast.makeText(activity, R.string.permission_camera_request, Toast.LENGTH_SHORT).show();
                        if (token != null) {
                            // Continuing the token lets the permission request proceed after the
                            // rationale toast instead of stopping there.
                            token.continuePermissionRequest();
                        }
                    }
                })
                .check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are dropped for both request codes, so neither callback nor
        // PageData fires.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case scanRequestCode:
                String result = data.getStringExtra("result");
                scanCallback.invoke(result);
                break;

            case backDataRequestCode:
                // passData is the JSON text that back() put on the result. It is converted to a
                // map and fired at this instance as the global event PageData.
                String jsonText = data.getStringExtra("passData");
                try {
                    HashMap<String, Object> hashMap = JsonUtils.toMap(new JSONObject(jsonText));
                    mWXSDKInstance.fireGlobalEventCallback("PageData", hashMap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The EventBus registration made by the push methods ends when the activity stops. JPush
     * results arriving after that are not delivered until another push method registers again.
     */
    @Override
    public void onActivityStop() {
        super.onActivityStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Every push method registers on EventBus before calling JPush, so the asynchronous
     * JPushCallbackEvent can reach onJPushCallbackEvent. All tag methods share tagCallback, so a
     * second tag call made before the first result replaces the first callback.
     */
    @JSMethod()
    public void addTags(ArrayList<String> tags, JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.tagCallback = callback;
        // The set drops duplicates, so the tags a, a, b are sent as the two tags a and b.
        Set<String> set = new HashSet<>(tags);
        JPushInterface.addTags(mWXSDKInstance.getContext(), sequence, set);
    }

    @JSMethod()
    public void cleanTags(JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.tagCallback = callback;
        JPushInterface.cleanTags(WXEnvironment.getApplication(), sequence);
    }

    @JSMethod()
    public void deleteAlias(JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.aliasCallback = callback;
        JPushInterface.deleteAlias(WXEnvironment.getApplication(), sequence);
    }

    @JSMethod()
    public void deleteTags(ArrayList<String> tags, JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.tagCallback = callback;
        Set<String> set = new HashSet<>(tags);
        JPushInterface.deleteTags(mWXSDKInstance.getContext(), sequence, set);
    }

    @JSMethod()
    public void setAlias(String alias, JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.aliasCallback = callback;
        JPushInterface.setAlias(mWXSDKInstance.getContext(), sequence, alias);
    }

    @JSMethod()
    public void setTags(ArrayList<String> tags, JSCallback callback, int sequence) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.tagCallback = callback;
        Set<String> set = new HashSet<>(tags);
        JPushInterface.setTags(mWXSDKInstance.getContext(), sequence, set);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJPushCallbackEvent(JPushCallbackEvent callbackEvent) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", callbackEvent.getCode());
        result.put("seq", callbackEvent.getSeq());

        JSCallback callback = null;

        String type = callbackEvent.getCallbackType();
        switch (type) {
            case "Alias":
                callback = aliasCallback;
                break;

            case "Tags":
                callback = tagCallback;
                break;

            default:
                break;
        }

        if (callback == null) {
            return;
        }

        callback.invoke(result);
    }

    public static String getJsPackageName() {
        String res = "";
        if (!TextUtils.isEmpty(res)) {
            return res;
        }

        return "com.example.ebike";
    }

    /**
     * The callback is stored before validation, so an early failure can report suc false
     * synchronously and then clear it. That way a later broadcast cannot reach a callback that was
     * already answered.
     */
    @JSMethod
    public void openWXMinaApp(String userName, String path, int minaType, JSCallback callback) {
        openWxCallback = callback;
        if(TextUtils.isEmpty("YOUR_WECHAT_APP_ID") || TextUtils.isEmpty(userName)) {
            Map map = new HashMap<>();
            map.put("suc", false);
            callback.invoke(map);
            openWxCallback = null;
            return;
        }
        registerMinaReceiver();
        final IWXAPI api = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // 超出范围的类型按0处理
        if (minaType < 0 || minaType >= 3) {
            minaType = 0;
        }
        req.miniprogramType = minaType;
        api.sendReq(req);
    }

    /**
     * Registers at most one receiver, so repeated launches do not deliver the same broadcast to
     * the callback more than once.
     */
    private void registerMinaReceiver() {
        if (receiver == null) {
            receiver = new MinaBroadCastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WX_MINA_RESULT_CALLBACK);
            LocalBroadcastManager.getInstance(mWXSDKInstance.getContext()).registerReceiver(receiver, filter);
        }
    }

    /**
     * Joins the page name and the app versionName with $$. For example, home becomes home$$
     * followed by the versionName, or home$$ alone when the version lookup fails.
     */
    public static String getUrlWithPageName(Context context, String pageName) {
        return pageName + "$$" + getVersionName(context);
    }

    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    public final class MinaBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WX_MINA_RESULT_CALLBACK.equals(action)) {
                //通过action辨别不同的广播
                Map map = new HashMap<>(2);
                // Unlike the credit score business result, only ERR_OK counts as success here, so
                // a user cancel gives suc false. The raw code is still passed as errCode.
                int ret = intent.getIntExtra(WX_MINA_RESULT_ERRCODE, -100);
                map.put("suc", (ret == BaseResp.ErrCode.ERR_OK));
                map.put("errCode", ret);
                if(openWxCallback != null) {
                    openWxCallback.invoke(map);
                }
            }
        }
    }

    /**
     * Removes the mini program receiver when the hosting activity is destroyed, as long as the
     * instance still has a context.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Context context = mWXSDKInstance.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
