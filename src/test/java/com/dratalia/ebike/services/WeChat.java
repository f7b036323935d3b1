package com.dratalia.ebike.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dratalia.ebike.AppRun;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays WeChat on the phone: installed with its signature, reads requests, answers the app's entry activities. */
final class WeChat {
    static final String PKG = "com.tencent.mm";
    /** What the OpenSDK asks WeChat's provider (path and arguments), oldest first. */
    static final List<String> QUERIES = new ArrayList<>();

    private WeChat() {
    }

    /** WeChat installed, telling the OpenSDK it supports API level sdkVersion. */
    static void install(int sdkVersion) throws Exception {
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.signatures = new Signature[]{new Signature((String) f.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PKG, PKG + ".ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        QUERIES.clear();
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The activity intents the app started towards WeChat since the last look. */
    static List<Intent> requests() {
        List<Intent> sent = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            sent.add(i);
        }
        return sent;
    }

    /** WeChat answers: the resp goes to the app's entry activity through the OpenSDK's own channel. */
    static void reply(Class<? extends Activity> entry, BaseResp resp) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        requests();
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PKG;
            }
        }, args);
        AppRun.start(entry, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** WeChat's provider: records what the app asks of it. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            synchronized (QUERIES) {
                QUERIES.add(uri.getLastPathSegment() + Arrays.toString(args));
            }
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
