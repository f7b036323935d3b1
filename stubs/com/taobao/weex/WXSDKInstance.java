// Stand-in for Weex's page instance (the Weex SDK, its JavaScript engine and its renderer are not
// served here). It loads the page's bundle, reports the render to its listener, forwards the
// activity's lifecycle and results to the page's modules and delivers events to what the page
// registered; the bundle's JavaScript is not run.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXModuleManager;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WXSDKInstance {
    private static int nextId = 1;

    private final String instanceId = String.valueOf(nextId++);
    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<JSCallback>> eventListeners = new HashMap<>();
    private IWXRenderListener renderListener;
    private RenderContainer renderContainer;
    private NestedInstanceInterceptor nestedInstanceInterceptor;
    private boolean optionEnabled;
    private String bundleUrl;
    private String template;
    private boolean destroyed;

    public WXSDKInstance(Context context) {
        this.context = context;
        WXSDKManager.getInstance().addInstance(this);
    }

    public interface NestedInstanceInterceptor {
        void onCreateNestInstance(WXSDKInstance instance, NestedContainer container);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Context getContext() {
        return context;
    }

    public void setRenderContainer(RenderContainer container) {
        renderContainer = container;
    }

    public ViewGroup getContainerView() {
        return renderContainer;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    public void setNestedInstanceInterceptor(NestedInstanceInterceptor interceptor) {
        // The interceptor is only stored and never called, because no nested instance is ever made
        // here; Weex calls it for each page embedded in this one.
        nestedInstanceInterceptor = interceptor;
    }

    /** Both activities turn this one boolean option on; the stand-in only keeps it. */
    public void setOptionEnabled(boolean enabled) {
        optionEnabled = enabled;
    }

    public IWXImgLoaderAdapter getImgLoaderAdapter() {
        return WXSDKManager.getInstance().getIWXImgLoaderAdapter();
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    /** The bundle text the last render loaded. */
    public String getTemplate() {
        return template;
    }

    /** Resolves a page-relative uri against the bundle's folder; absolute ones stay. */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.isAbsolute() || bundleUrl == null) {
            return uri;
        }
        return Uri.parse(bundleUrl.substring(0, bundleUrl.lastIndexOf('/') + 1) + uri);
    }

    /**
     * Loads the bundle from file://assets/..., a file path or http(s), then reports the page's
     * root view and the render on the UI thread, or onException when the bundle can't be read.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            WXRenderStrategy flag) {
        // pageName, options, jsonInitData and flag are ignored here; Weex hands the options and
        // init data to the page's JavaScript.
        bundleUrl = url;
        try {
            template = load(url);
        } catch (IOException | RuntimeException e) {
            final String msg = "can't load " + url + ": " + e;
            uiHandler.post(() -> {
                if (!destroyed && renderListener != null) {
                    renderListener.onException(this, "wx_create_instance_error", msg);
                }
            });
            return;
        }
        uiHandler.post(() -> {
            if (destroyed || renderListener == null) {
                return;
            }
            // Unlike Weex, no element of the page is ever built, so the listener gets the set
            // container, or a new empty one, with no children. The sizes reported are the view's
            // current ones, so a new container reports 0 by 0.
            View root = renderContainer != null ? renderContainer : new RenderContainer(context);
            renderListener.onViewCreated(this, root);
            renderListener.onRenderSuccess(this, root.getWidth(), root.getHeight());
        });
    }

    private String load(String url) throws IOException {
        InputStream in;
        if (url.startsWith("file://assets/")) {
            in = context.getAssets().open(url.substring("file://assets/".length()));
        } else if (url.startsWith("file://")) {
            in = new FileInputStream(url.substring("file://".length()));
        } else {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Global events: what the page registered through the globalEvent module. */
    public void addEventListener(String eventName, JSCallback callback) {
        List<JSCallback> callbacks = eventListeners.get(eventName);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            eventListeners.put(eventName, callbacks);
        }
        callbacks.add(callback);
    }

    public void removeEventListener(String eventName) {
        eventListeners.remove(eventName);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // The event goes straight to the callbacks kept by addEventListener, each kept alive; Weex
        // sends it through the bridge to the page's JavaScript.
        deliver(eventName, params);
    }

    /** Element events: what the page's element `ref` handles for `type`. */
    public void addEventListener(String ref, String type, JSCallback callback) {
        addEventListener(ref + "/" + type, callback);
    }

    public void fireEvent(String elementRef, String type) {
        fireEvent(elementRef, type, null);
    }

    public void fireEvent(String elementRef, String type, Map<String, Object> params) {
        // Delivered to callbacks registered under "ref/type", so fireEvent("3", "click") reaches
        // addEventListener("3", "click", cb). Weex sends the event to the page's JavaScript
        // instead.
        deliver(elementRef + "/" + type, params);
    }

    private void deliver(String key, Map<String, Object> params) {
        List<JSCallback> callbacks = eventListeners.get(key);
        if (callbacks == null) {
            return;
        }
        for (JSCallback callback : new ArrayList<>(callbacks)) {
            callback.invokeAndKeepAlive(params == null ? Collections.emptyMap() : params);
        }
    }

    public void onActivityCreate() {
        forEachModule(WXModule::onActivityCreate);
    }

    public void onActivityResume() {
        forEachModule(WXModule::onActivityResume);
    }

    public void onActivityPause() {
        forEachModule(WXModule::onActivityPause);
    }

    public void onActivityStop() {
        forEachModule(WXModule::onActivityStop);
    }

    /** Tells the modules, then destroys the instance. */
    public void onActivityDestroy() {
        forEachModule(WXModule::onActivityDestroy);
        destroy();
    }

    /** True when a module handled the back press. */
    public boolean onBackPressed() {
        boolean handled = false;
        for (WXModule module : WXModuleManager.getModules(instanceId)) {
            handled |= module.onActivityBack();
        }
        return handled;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        forEachModule(module -> module.onActivityResult(requestCode, resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        forEachModule(module -> module.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    private void forEachModule(Consumer<WXModule> call) {
        for (WXModule module : WXModuleManager.getModules(instanceId)) {
            call.accept(module);
        }
    }

    public void destroy() {
        destroyed = true;
        eventListeners.clear();
        WXModuleManager.destroyInstanceModules(instanceId);
        WXSDKManager.getInstance().removeInstance(this);
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
