// Stand-in for Weex's SDK manager (the Weex SDK is not served here).
package com.taobao.weex;

import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the engine's settings and the live page instances, and runs work on the UI thread. */
public class WXSDKManager {
    private static final WXSDKManager instance = new WXSDKManager();
    private final Map<String, WXSDKInstance> instances = new LinkedHashMap<>();
    private InitConfig config = new InitConfig.Builder().build();

    public static WXSDKManager getInstance() {
        return instance;
    }

    void setInitConfig(InitConfig config) {
        this.config = config;
    }

    public IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config.getImgAdapter();
    }

    public void postOnUiThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public WXSDKInstance getSDKInstance(String id) {
        return instances.get(id);
    }

    public Map<String, WXSDKInstance> getAllInstanceMap() {
        return instances;
    }

    void addInstance(WXSDKInstance sdkInstance) {
        instances.put(sdkInstance.getInstanceId(), sdkInstance);
    }

    void removeInstance(WXSDKInstance sdkInstance) {
        instances.remove(sdkInstance.getInstanceId());
    }
}
