/*
 * Hosts the launch Weex page. onCreate resolves launchUrl from launchPageName and maps it to a JS
 * file URL through JsFileManager. It then creates a WXSDKInstance whose render is posted to the
 * main handler, and registers for reload broadcasts. Activity lifecycle calls are forwarded to the
 * instance. onResume fires viewWillAppear after a one-second delay, which onPause cancels. Each
 * successful render requests location permission, and a render exception triggers a single reload.
 * The EventBus subscriber methods pass page data and notification clicks to JS as global events,
 * and open WXPageActivity for navigation requests aimed at this instance.
 */
package com.dratalia.ebike.weex.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.PermissionUtils;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.Utils.StringReverser;
import com.dratalia.ebike.Utils.download.UpdateManager;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXMainPageActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor {
    /**
     * Set in onCreate. onDestroy clears it only while it still points to this activity, so a newer
     * activity's value is kept.
     */
    public static Activity currentActivity;

    public static void setCurrentActivity(Activity currentActivity) {
        WXMainPageActivity.currentActivity = currentActivity;
    }

    private WXSDKInstance weexInstance;
    private ViewGroup contentContainer;
    private Handler handler;

    /**
     * Derived from WXEventModule's JS package name plus a fixed marker. onCreate turns it into
     * launchUrl.
     */
    public static final String launchPageName = StringReverser.reverseSegments(WXEventModule.getJsPackageName(), ".") + "'&~launch'&~launch";
    /**
     * Router URL of this page. It is the ActivityStack key and the EventBus action that
     * UpdateDataMessage treats as data for this page.
     */
    private String launchUrl;
    /**
     * JS file URL that is actually rendered. RefreshBroadcastReceiver will not reload until this
     * is set.
     */
    private String pageUrl;
    private BroadcastReceiver refreshReceiver;
    /**
     * Set on the first render exception, so at most one reload is broadcast for the life of this
     * activity.
     */
    private boolean reloadedOnError;

    /**
     * Cleared while the permanent-denial dialog is showing, so further render successes do not
     * start more requests. It is set again on dismiss or when the settings button is tapped.
     */
    private volatile boolean permissionRequestEnabled = true;

    /**
     * Passed as render options. Nothing in this class adds entries.
     */
    private HashMap<String, Object> launchData = new HashMap<String, Object>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "navigateTorequestCode : " + requestCode + "resultCode : " + resultCode + " intent : " + data);
        if (null != weexInstance) {
            // Forwarded so Weex modules that started other activities receive their results.
            weexInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // There are three paths. Pages whose url contains either marker forward back to the Weex
        // root. Pages started with disable_back_pressed ignore it unless they are task root.
        // Otherwise the default back runs only when weexInstance.onBackPressed() returns false.
        String url = getIntent().getStringExtra("url");
        if (weexInstance != null && getIntent() != null && url != null && (
                url.contains("'&~map'&~map") ||
                        url.contains("'&~phoneLogin'&~phoneLogin")
        )) {
            weexInstance.fireEvent("_root", "androidback");
        } else {
            if (getIntent() != null && getIntent().getBooleanExtra("disable_back_pressed", false) && !isTaskRoot()) {
                return;
            }
            // A null weexInstance also leaves back doing nothing.
            if (weexInstance != null && !weexInstance.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupStatusBar();
        setCurrentActivity(this);
        // The handler must exist before createWeexInstance, which posts the render to it. With a
        // null handler nothing would render.
        handler = new Handler(this);
        // onViewCreated attaches the rendered page to the layout's container.
        contentContainer = (ViewGroup) findViewById(R.id.container);
        launchUrl = WXEventModule.getUrlWithPageName(this, launchPageName);
        // Maps the router URL to the JS file location that is rendered.
        pageUrl = JsFileManager.getInstance().getJsFileUrl(launchUrl);
        createWeexInstance(false);
        // Forwarded by hand because the instance is created inside this onCreate.
        weexInstance.onActivityCreate();
        // Registered only after the instance exists, because the receiver reads
        // weexInstance.getInstanceId().
        registerRefreshReceiver();
        // Pushed under its router, launchUrl. onDestroy removes it by activity with a null key.
        ActivityStack.getInstance().pushActivity(launchUrl, WXMainPageActivity.this);
        JsFileManager.getInstance().checkAllUpdates(getApplication());
    }

    private void setupStatusBar() {
        // From Lollipop up, content is laid out under the status bar, which is tinted with
        // state_bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.state_bar));
        }
    }

    /**
     * Posted by onResume with a 1000 ms delay. If the instance's activity is finishing it does
     * nothing. Otherwise it resumes the instance and fires viewWillAppear to JS.
     */
    private Runnable viewAppearRunnable = new Runnable() {
        @Override
        public void run() {
            if (weexInstance != null && weexInstance.getContext() != null) {
                Context context = weexInstance.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing())
                        return;
                }
                weexInstance.onActivityResume();
                weexInstance.fireGlobalEventCallback("viewWillAppear", null);
            }

        }
    };

    /**
     * With refresh true the old instance is destroyed and replaced. With false an existing
     * instance is kept and only rendered again. In both cases the render is posted to the handler,
     * so it runs after the current main-thread work such as onCreate has finished.
     */
    private void createWeexInstance(boolean refresh) {
        if (refresh && null != weexInstance) {
            weexInstance.destroy();
            weexInstance = null;
        }
        if (null == weexInstance) {
            RenderContainer renderContainer = new RenderContainer(this);
            weexInstance = new WXSDKInstance(this);
            weexInstance.setRenderContainer(renderContainer);
            weexInstance.registerRenderListener(this);
            weexInstance.setNestedInstanceInterceptor(this);
            weexInstance.setOptionEnabled(true);
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Rendered under the name launchpage with APPEND_ASYNC. The root view arrives
                    // later through onViewCreated.
                    weexInstance.renderByUrl("launchpage", pageUrl, launchData, null, WXRenderStrategy.APPEND_ASYNC);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            // onPause and onException remove this runnable, so a pause or error within the second
            // cancels viewWillAppear.
            handler.postDelayed(viewAppearRunnable, 1000);
        }
    }


    /**
     * Called on each render success, and skipped while the denial dialog is up. Granted fires
     * granted on _root. A plain denial does nothing. A permanent denial shows a non-cancelable
     * dialog that offers settings or exit.
     */
    private void requestLocationPermission() {
        if (!permissionRequestEnabled) {
            return;
        }
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (weexInstance != null) {
                            weexInstance.fireEvent("_root", "granted");
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            final AlertDialog dialog = new AlertDialog.Builder(WXMainPageActivity.this)
                                    .setMessage(R.string.loc_req_hint)
                                    .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PermissionUtils.openPermissionSettings(WXMainPageActivity.this, true);
                                            // Re-enabled so the next render success asks again
                                            // after the user returns from settings.
                                            permissionRequestEnabled = true;
                                        }
                                    }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Exit path: clear the activity stack, finish this
                                            // activity, then end the process.
                                            ActivityStack.getInstance().exitApp();
                                            if (!isFinishing()) {
                                                finish();
                                            }

                                            try {
                                                System.exit(0);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            permissionRequestEnabled = true;
                                        }
                                    }).setCancelable(false).create();
                            dialog.show();

                            // Set after show, so no new request starts until the dialog is
                            // dismissed.
                            permissionRequestEnabled = false;
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        if (null != token) {
                            // Continues the request without showing any rationale.
                            token.continuePermissionRequest();
                        }
                    }

                }).check();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (null != weexInstance) {
            weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves messages unhandled. This handler is used only for posted
        // Runnables.
        return false;
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        if (null != contentContainer) {
            // The view is attached only when it has no parent, so a re-delivered view is not added
            // twice. Clearing the container first lets a reload replace the old page.
            if (view.getParent() == null) {
                contentContainer.removeAllViews();
                contentContainer.addView(view);
            }
            contentContainer.requestLayout();
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        // Every successful render, including one after a reload, triggers a permission request.
        requestLocationPermission();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        if (handler != null) {
            // Cancels a pending viewWillAppear for the failed instance.
            handler.removeCallbacks(viewAppearRunnable);
        }
        // RefreshBroadcastReceiver picks this up and recreates the instance from pageUrl, once: a
        // reload that fails too is not reloaded again.
        if (reloadedOnError) {
            return;
        }
        reloadedOnError = true;
        // A global broadcast, matched by the receiver registered in onCreate and filtered there by
        // instance id.
        sendBroadcast(new Intent("xc_action_instance_reload").putExtra("instanceId", instance.getInstanceId()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != weexInstance) {
            // Pause and stop are forwarded so the Weex page and its modules follow the activity
            // lifecycle.
            weexInstance.onActivityPause();
        }
        if (handler != null) {
            handler.removeCallbacks(viewAppearRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != weexInstance) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = getIntent();
        if(null != intent) {
            String url = intent.getStringExtra("url");
            // Only the marked pages stop UpdateManager. The phoneLogin page also drops any pending
            // updateCheckRunnable first.
            if (!TextUtils.isEmpty(url) && (url.contains("'&~map'&~map") || url.contains("'&~phoneLogin'&~phoneLogin"))) {
                if (url.contains("'&~phoneLogin'&~phoneLogin")) {
                    handler.removeCallbacks(updateCheckRunnable);
                }
                // Only the marked pages stop UpdateManager's download receiver when they are
                // destroyed.
                UpdateManager.getInstance().unregisterDownloadReceiver();
            }
        }

        if (null != weexInstance) {
            weexInstance.onActivityDestroy();
        }
        ActivityStack.getInstance().removeActivity(null, WXMainPageActivity.this);

        // Cleared so a late onViewCreated no longer attaches anything.
        contentContainer = null;

        // Pairs with registerRefreshReceiver in onCreate.
        unregisterRefreshReceiver();
        if (currentActivity == this) currentActivity = null;
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("xc_action_instance_reload");
        registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        // Nulled so a second call does not unregister again.
        refreshReceiver = null;
    }

    Runnable updateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            UpdateManager.getInstance().start();
        }
    };

    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {
    }


    /**
     * Recreates the instance on the reload action for this page's instance, but only once pageUrl
     * has been set in onCreate.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("xc_action_instance_reload".equals(intent.getAction()) && pageUrl != null
                    && weexInstance.getInstanceId().equals(intent.getStringExtra("instanceId"))) {
                createWeexInstance(true);
            }
        }
    }

    /**
     * Handles two cases. An action equal to launchUrl delivers passData JSON to this page as a
     * PageData global event. Otherwise, an intent naming this instance's id opens urlToOpen in
     * WXPageActivity and finishes this activity, unless ActivityStack already holds that page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(IntentEvent intent) {
        Log.e("UpdateDataMessage", intent.intent.toString());
        if (launchUrl != null && launchUrl.equals(intent.intent.getAction())) {
            String passData = intent.intent.getStringExtra("passData");
            try {
                // Invalid passData JSON is only logged, and no event fires.
                JSONObject jsonObject = new JSONObject(passData);
                HashMap<String, Object> map = JsonUtils.toMap(jsonObject);
                weexInstance.fireGlobalEventCallback("PageData", map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.intent != null && weexInstance.getInstanceId().equals(intent.intent.getStringExtra("instanceId"))) {
            String urlToOpen = intent.intent.getStringExtra("urlToOpen");
            String url = JsFileManager.getInstance().getJsFileUrl(urlToOpen);
            // If the page is already open, nothing is started and this activity stays.
            if (ActivityStack.getInstance().hasPage(urlToOpen)) {
                return;
            }
            Intent pageIntent = new Intent(WXMainPageActivity.this, WXPageActivity.class);
            // A null urlToOpen opens nothing. Otherwise the event's action is passed on as the new
            // page's router.
            if (urlToOpen != null) {
                pageIntent.putExtra("router", intent.intent.getAction());
                pageIntent.putExtra("url", url);
                pageIntent.putExtra("data", intent.intent.getStringExtra("passData"));
                startActivity(pageIntent);
                // Finishing after the hand-off makes the new page replace this one.
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJPushCallbackEvent(JPushCallbackEvent jPushCallbackEvent) {
        HashMap<String, Object> pushInfo = new HashMap<>();
        pushInfo.put("code", jPushCallbackEvent.getCode());
        pushInfo.put("seq", jPushCallbackEvent.getSeq());
        if ("Click".equals(jPushCallbackEvent.getCallbackType())){
            pushInfo.put("sneakId", jPushCallbackEvent.getSneakId());
            weexInstance.fireGlobalEventCallback("JPushNotification", pushInfo);
        }
    }
}
