/*
 * Hosts one Weex page per activity. onCreate takes the page URL, the JSON start data and the
 * router action from the launching Intent, renders the page into the container view and records
 * the activity in ActivityStack. The activity forwards its lifecycle, results, permissions and
 * back presses to the WXSDKInstance, and fires viewWillAppear and viewWillDisappear events into
 * the page. A render exception broadcasts a reload, which this page's own receiver turns into one
 * full re-render. Events delivered through EventBus either push data into the page or replace this
 * activity with a new page. Pages whose URL holds either of two marker substrings also drive
 * UpdateManager's update check.
 */
package com.dratalia.ebike.weex.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;
import com.dratalia.ebike.R;
import com.dratalia.ebike.Utils.ActivityStack;
import com.dratalia.ebike.Utils.download.UpdateManager;
import com.dratalia.ebike.weex.Module.jpush.JPushCallbackEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPageActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor {

    /**
     * Created in renderPage and replaced on re-render; most callbacks check it for null before
     * use.
     */
    private WXSDKInstance weexInstance;
    private Handler handler;
    private ViewGroup container;
    private BroadcastReceiver refreshReceiver;
    /**
     * Set on the first render exception, so each activity requests only one reload.
     */
    private boolean reloadedOnError;

    private String pageUrl;
    /**
     * Intent action that, when it appears on an IntentEvent, carries new data for this page
     * instead of a navigation request.
     */
    private String routerAction;
    /**
     * Start data parsed from the "data" extra; it is passed again on every render, reloads
     * included.
     */
    private HashMap<String, Object> pageData = new HashMap<>();

    /**
     * Last WXPageActivity created; onDestroy clears it only while it still points at that
     * activity.
     */
    public static Activity currentActivity;

    Runnable viewAppearRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted one second after onResume and removed in onPause, so a pause within that
            // second cancels viewWillAppear. Once the hosting activity is finishing, it does
            // nothing.
            if (weexInstance != null && weexInstance.getContext() != null) {
                Context context = weexInstance.getContext();
                if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    weexInstance.onActivityResume();
                    weexInstance.fireGlobalEventCallback("viewWillAppear", null);
                }
            }
        }
    };

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    Runnable updateCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted five seconds after onCreate for marker pages and removed again in onDestroy.
            UpdateManager.getInstance().start();
        }
    };

    private void renderPage(boolean rerender) {
        // A re-render destroys the old instance first, so the new one gets a fresh instance id and
        // its listeners are registered again.
        if (rerender && weexInstance != null) {
            weexInstance.destroy();
            weexInstance = null;
        }

        if (weexInstance == null) {
            RenderContainer renderContainer = new RenderContainer(this);
            weexInstance = new WXSDKInstance(this);
            weexInstance.setRenderContainer(renderContainer);
            weexInstance.registerRenderListener(this);
            weexInstance.setNestedInstanceInterceptor(this);
            weexInstance.setOptionEnabled(true);
        }

        // Posting to the container delays rendering until the view's message queue runs, after
        // onCreate has finished its setup.
        container.post(new Runnable() {
            @Override
            public void run() {
                weexInstance.renderByUrl("wxpage", pageUrl, pageData, null, WXRenderStrategy.APPEND_ASYNC);
            }
        });
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("xc_action_instance_reload");
        registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null) {
            WXPageActivity.this.unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = null;
    }

    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload action reaches every registered page, so each one compares instance ids
            // and only the page whose instance failed re-renders.
            if ("xc_action_instance_reload".equals(intent.getAction())
                    && pageUrl != null && weexInstance.getInstanceId().equals(intent.getStringExtra("instanceId"))) {
                renderPage(true);
            }
        }
    }

    private void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, lets content draw behind the status bar and tints the bar with
            // the state_bar color.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.state_bar));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_page);
        applyStatusBarStyle();

        WXPageActivity.setCurrentActivity(this);

        handler = new Handler(this);
        container = (ViewGroup) findViewById(R.id.container);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String data = intent.getStringExtra("data");
        String action = intent.getStringExtra("router");

        pageUrl = url;
        routerAction = action;
        if (!TextUtils.isEmpty(data)) {
            try {
                // Invalid JSON in the data extra is logged, and the page then renders with empty
                // data.
                pageData.putAll(JsonUtils.toMap(new JSONObject(data)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run before onActivityCreate, because weexInstance is first created here.
        this.renderPage(false);

        weexInstance.onActivityCreate();

        registerRefreshReceiver();

        // Registered under the router action; onDestroy removes it by activity.
        ActivityStack.getInstance().pushActivity(action, this);

        UpdateManager manager = UpdateManager.getInstance();
        try {
            manager.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The first marker also makes this the main activity and turns on auto-install; either
        // marker schedules the update check five seconds later.
        boolean isMapPage = url.contains("'&~map'&~map");
        if (isMapPage || url.contains("'&~phoneLogin'&~phoneLogin")) {

            if (isMapPage) {
                ActivityStack.getInstance().setMainActivity(this);
            }


            manager.setAutoInstall(isMapPage);
            handler.postDelayed(updateCheckRunnable, 5000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.getIntent() != null) {
            // Reads the url extra again and applies the same marker test as onCreate, so the
            // update-check setup made there is undone.
            String pageUrl = this.getIntent().getStringExtra("url");

            if (!TextUtils.isEmpty(pageUrl) && (pageUrl.contains("'&~map'&~map")
                    || pageUrl.contains("'&~phoneLogin'&~phoneLogin"))) {
                // Removing the delayed check keeps UpdateManager from starting after this page is
                // gone.
                handler.removeCallbacks(updateCheckRunnable);

                UpdateManager.getInstance().unregisterDownloadReceiver();
            }
        }

        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
        }

        ActivityStack.getInstance().removeActivity(null, this);

        container = null;

        unregisterRefreshReceiver();

        // Leaves currentActivity alone when a newer page has already set itself.
        if (currentActivity == this) {
            WXPageActivity.setCurrentActivity(null);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "navigateTo" + "requestCode : " + requestCode + "resultCode : " + resultCode + " intent : " + data);
        if (weexInstance != null) {
            weexInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (weexInstance != null) {
            weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        String url = getIntent().getStringExtra("url");
        // Marker pages never close on back; the press is sent to the page as an androidback event
        // on _root.
        if (weexInstance != null
                && getIntent() != null
                && url != null &&
                (url.contains("'&~map'&~map")
                        || url.contains("'&~phoneLogin'&~phoneLogin"))) {
            weexInstance.fireEvent("_root", "androidback");
        } else if (getIntent() != null && getIntent().getBooleanExtra("disable_back_pressed", false) && !isTaskRoot()) {
            // back is disabled for this page unless it is the task root
            return;
        } else if (weexInstance != null && !weexInstance.onBackPressed()) {
            // Default back handling runs only when the Weex instance did not consume the press;
            // with no instance, the press is ignored.
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            handler.postDelayed(viewAppearRunnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (weexInstance != null) {
            weexInstance.onActivityPause();
            weexInstance.fireGlobalEventCallback("viewWillDisappear", null);
        }
        if (handler != null) {
            handler.removeCallbacks(viewAppearRunnable);
        }
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // A view that is already attached keeps its place. A new root view replaces whatever the
        // container held, such as the view of an instance destroyed by a reload.
        if (view.getParent() == null) {
            container.removeAllViews();
            container.addView(view);
        }
        container.requestLayout();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The handler only posts runnables, so messages are left unhandled.
        return false;
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {

    }

    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        if (handler != null) {
            // Cancels any pending viewWillAppear for the failed instance.
            handler.removeCallbacks(viewAppearRunnable);
        }
        // Only the failed page reloads, and only once: a reload that fails too is not reloaded
        // again.
        if (reloadedOnError) {
            return;
        }
        reloadedOnError = true;
        Intent intent = new Intent("xc_action_instance_reload");
        intent.putExtra("instanceId", instance.getInstanceId());
        // Picked up by RefreshBroadcastReceiver, which re-renders only when the id matches its own
        // page's instance.
        sendBroadcast(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateDataMessage(IntentEvent message) {
        Log.e("UpdateDataMessage", message.intent.toString());
        // An intent whose action equals this page's router action sends its passData JSON to the
        // page as a PageData event.
        if (routerAction != null && routerAction.equals(message.intent.getAction())) {
            String data = message.intent.getStringExtra("passData");
            try {
                HashMap<String, Object> pageData = JsonUtils.toMap(new JSONObject(data));
                weexInstance.fireGlobalEventCallback("PageData", pageData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (message.intent != null) {
            String instanceId = weexInstance.getInstanceId();
            String messageInstanceId = message.intent.getStringExtra("instanceId");

            if (instanceId.equals(messageInstanceId)) {
                String pageUrl = message.intent.getStringExtra("urlToOpen");
                String pageJsUrl = JsFileManager.getInstance().getJsFileUrl(pageUrl);

                // Does nothing when ActivityStack already holds that page, so the same page is not
                // opened twice.
                if(ActivityStack.getInstance().hasPage(pageUrl)){
                    return;
                }

                Intent intent = new Intent(this, WXPageActivity.class);
                if (pageUrl != null) {
                    intent.putExtra("router", message.intent.getAction());
                    intent.putExtra("url", pageJsUrl);
                    intent.putExtra("data", message.intent.getStringExtra("passData"));

                    startActivity(intent);

                    // Finishing after startActivity replaces this page instead of stacking the new
                    // one on top.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJPushCallbackEvent(JPushCallbackEvent event) {
        HashMap<String, Object> pushInfo = new HashMap<>();

        pushInfo.put("code", event.getCode());
        pushInfo.put("seq", event.getSeq());

        // Only click callbacks reach the page, with the sneakId added; other callback types are
        // dropped.
        if ("Click".equals(event.getCallbackType())) {
            pushInfo.put("sneakId", event.getSneakId());
            weexInstance.fireGlobalEventCallback("JPushNotification", pushInfo);
        }
    }
}
