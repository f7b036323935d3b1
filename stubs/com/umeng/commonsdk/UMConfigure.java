// Stand-in for the Umeng common SDK configuration (not served here): keeps the settings it is given.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/** Holds the last init settings and the log switch; nothing is sent anywhere. */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static final String TAG = "UMConfigureStub";
    private static Context context;
    private static String appKey;
    private static String channel;
    private static int deviceType;
    private static String pushSecret;
    private static boolean logEnabled;

    public static synchronized void init(Context ctx, String key, String chan, int type, String secret) {
        context = ctx == null ? null : ctx.getApplicationContext();
        appKey = key;
        channel = chan;
        deviceType = type;
        pushSecret = secret;
        Log.i(TAG, "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType
                + " pushSecret=" + (pushSecret == null ? "none" : "set") + " context=" + (context != null));
    }

    /**
     * This stub only stores and logs the switch, while Umeng's turns the SDK's own log output on
     * or off.
     */
    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        Log.i(TAG, "log " + (logEnabled ? "enabled" : "disabled"));
    }
}
