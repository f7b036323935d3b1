/*
 * Sets up process-wide services once, when Android creates the application. onCreate stores the
 * application context for getContext, initialises the JS file manager, and starts the Weex engine
 * with a custom image loader. It then registers native modules and components under the names that
 * scripts use, and finally configures Umeng analytics and JPush push messaging. Weex also gets two
 * custom environment options: a device id that persists across calls and the status bar height in
 * pixels.
 */
package com.dratalia.ebike.Application;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.weex.amap.component.WXMapCircleComponent;
import com.alibaba.weex.amap.component.WXMapInfoWindowComponent;
import com.alibaba.weex.amap.component.WXMapMarkerComponent;
import com.alibaba.weex.amap.component.WXMapPolyLineComponent;
import com.alibaba.weex.amap.component.WXMapPolygonComponent;
import com.alibaba.weex.amap.component.WXMapViewComponent;
import com.alibaba.weex.amap.module.WXMapModule;
import com.google.zxing.client.android.WXScannerModule;
import com.google.zxing.client.weex.WXScannerComponent;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.umeng.commonsdk.UMConfigure;
import com.dratalia.aliyun_oss.WXAliyunOSSModule;
import com.dratalia.ebike.Utils.DeviceIdHelper;
import com.dratalia.ebike.weex.Component.WXCImage;
import com.dratalia.ebike.weex.Component.WXCInput;
import com.dratalia.ebike.weex.Module.Communication;
import com.dratalia.ebike.weex.Module.ImagePickerModule;
import com.dratalia.ebike.weex.Module.WXAliPayModule;
import com.dratalia.ebike.weex.Module.WXAnalysisModule;
import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;
import com.dratalia.ebike.weex.Module.WXCreditScoreModule;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.WXHttpModule;
import com.dratalia.ebike.weex.Module.WXHuaWeiYunOSSModule;
import com.dratalia.ebike.weex.Module.WXModalUIModule;
import com.dratalia.ebike.weex.Module.WXToastModule;
import com.dratalia.ebike.weex.Module.WXUnionPayModule;
import com.dratalia.ebike.weex.Module.bluetoothgatt.WXBluetoothModule;
import com.dratalia.ebike.weex.Module.pay.WXWechatPayModule;
import com.dratalia.ebike.weex.Module.share.WxShareSdkModule;
import com.dratalia.ebike.weex.Utils.JsFileManager;
import com.dratalia.ebike.weex.image.WeexImageLoader;

public class App extends MultiDexApplication{
       /**
        * Set in onCreate and null before it, so getContext returns null if it is called earlier.
        */
       private static Context appContext;
       public static int getStatusBarHeight(Context context) {
          int result = 0;
          // Looks up the system "status_bar_height" dimension by name in the android package;
          // getIdentifier returns 0 when no such resource exists, and the height then stays 0.
          int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");
          if (resourceId > 0) {
            // Converts the dimension to whole pixels for this device's screen density.
            result = context.getResources().getDimensionPixelSize(resourceId);
          }
          return result;
       }

    public static Context getContext(){

        return appContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before initJPush, which passes appContext to JPush.
        appContext = getApplicationContext();



        // Runs before initWeex, so the file manager is ready before the Weex engine starts.
        JsFileManager.getInstance().init(this);
        initWeex();
        initUmeng();
        initJPush();

    }

    /**
     * Init JPush
     */
    private void initJPush() {
           // Debug output is turned off before JPush is initialised with the stored application
           // context.
           JPushInterface.setDebugMode(false);
           JPushInterface.init(appContext);

    }

    private void initWeex() {
        // The engine is initialised before any registration below; image loading requested by Weex
        // goes through WeexImageLoader.
        WXSDKEngine.initialize(this,new InitConfig.Builder()
                 .setImgAdapter(new WeexImageLoader())
                 .build());

        // The string passed to each call is the name script code uses to reach that module or
        // component. All registrations share one try block, so a WXException from any call skips
        // every registration after it.
        try{
            WXSDKEngine.registerModule("HTTPModule", WXHttpModule.class);
            WXSDKEngine.registerModule("xcToast", WXToastModule.class);
            WXSDKEngine.registerModule("event", WXEventModule.class);
            WXSDKEngine.registerModule("Bluetooth", WXBluetoothModule.class);
            WXSDKEngine.registerModule("amap", WXMapModule.class);
            WXSDKEngine.registerModule("weChatPay", WXWechatPayModule.class);
            WXSDKEngine.registerModule("weex-xc-scanner", WXScannerModule.class);
            WXSDKEngine.registerModule("nat/media/image", ImagePickerModule.class);
            WXSDKEngine.registerModule("nat/communication", Communication.class);
            WXSDKEngine.registerModule("aliyunOss", WXAliyunOSSModule.class);
            WXSDKEngine.registerModule("huaweiyunObs", WXHuaWeiYunOSSModule.class);
            WXSDKEngine.registerModule("weexShareSdk", WxShareSdkModule.class);
            WXSDKEngine.registerModule("aliPay", WXAliPayModule.class);
            WXSDKEngine.registerComponent("weex-amap", WXMapViewComponent.class);
            WXSDKEngine.registerComponent("weex-amap-marker", WXMapMarkerComponent.class);
            WXSDKEngine.registerComponent("weex-amap-info-window", WXMapInfoWindowComponent.class);
            WXSDKEngine.registerComponent("weex-amap-polyline", WXMapPolyLineComponent.class);
            WXSDKEngine.registerComponent("weex-amap-circle", WXMapCircleComponent.class);
            WXSDKEngine.registerComponent("weex-amap-polygon", WXMapPolygonComponent.class);
            WXSDKEngine.registerComponent("weex-scanner", WXScannerComponent.class);
            // Registered under the generic tag names image and input, so templates that use those
            // tags are bound to WXCImage and WXCInput.
            WXSDKEngine.registerComponent("image", WXCImage.class);
            WXSDKEngine.registerComponent("input", WXCInput.class);
            WXSDKEngine.registerModule("bleTool", WXBluetoothToolModule.class);
            WXSDKEngine.registerModule("xcAnalysis", WXAnalysisModule.class);
            WXSDKEngine.registerModule("modal", WXModalUIModule.class);

            WXSDKEngine.registerModule("unionPay", WXUnionPayModule.class);

            WXSDKEngine.registerModule("creditScoreTool", WXCreditScoreModule.class);



        }catch (WXException e){

            e.printStackTrace();
        }

        // Added after registration, even if registration threw. Options are strings, so the pixel
        // height is concatenated into text, e.g. 63 becomes "63".
        WXEnvironment.addCustomOptions("devId", DeviceIdHelper.getDeviceId(this));
        WXEnvironment.addCustomOptions("statusBarHeight", ""+getStatusBarHeight(this));

    }

    public  void initUmeng(){



        // Registers the phone device type, with logging turned off just after.
        UMConfigure.init(this, "",
                "samplebrand", UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);

    }


}
