// Stand-in for Weex's module base class (the Weex SDK is not served here).
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * A page's native module. The bridge creates one per instance and sets mWXSDKInstance; the
 * instance forwards its activity's lifecycle to every module it created.
 */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityStart() {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    public boolean onActivityBack() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
