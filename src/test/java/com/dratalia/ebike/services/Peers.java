/*
 * Sets up the apps and providers that a services test talks to, and reads back what the app sent
 * them. installWeChat installs a signed package with SDK metadata and a launcher activity, plus a
 * content provider whose queries go into QUERIES. started and weChatRequests drain the activities
 * the app started. weChatReplies sends a response through the SDK's message channel as if from
 * that package and starts the entry activity with it. State is static, in QUERIES and
 * Provider.answer, so each install replaces the previous answer.
 */
package com.dratalia.ebike.services;

import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.*;
import android.os.*;

import com.dratalia.ebike.*;
import com.tencent.mm.opensdk.channel.*;
import com.tencent.mm.opensdk.modelbase.*;

import org.robolectric.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.*;

/** The app's peers on the phone: WeChat, system providers; and what a run reads back. */
final class Peers {
    static final String WECHAT = "com.tencent.mm";
    /** What the OpenSDK asked WeChat's provider. */
    static final List<String> QUERIES = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Peers() {
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes the arguments in pairs: keys must be Strings, an odd count throws at the last key,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Started activities, dropped up to the first that `wanted` accepts (null: none). */
    static Intent started(Predicate<Intent> wanted) {
        // Every intent looked at is removed, including the rejected ones before the match.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (wanted.test(i)) {
                return i;
            }
        }
        return null;
    }

    static Predicate<Intent> component(String suffix) { // an activity of that class name
        // Compares only the end of the class name, so a simple class name matches whatever package
        // it is in.
        return i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(suffix);
    }

    static PackageInfo packageInfo(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    interface Query {
        Cursor answer(Uri uri, String[] projection, String[] args);
    }

    /** A provider for `authority` that answers queries with `answer`. */
    static void provider(String authority, Query answer) {
        // One static answer serves every Provider instance; the latest call replaces it for all
        // authorities.
        Provider.answer = answer;
        Robolectric.setupContentProvider(Provider.class, authority);
    }

    /** WeChat installed with its signature, telling the OpenSDK it supports API level sdkVersion. */
    static void installWeChat(int sdkVersion) throws Exception {
        // Reads the SDK's own WX_APP_SIGNATURE field so the installed package carries exactly that
        // signature.
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo info = packageInfo(WECHAT);
        info.signatures = new Signature[]{new Signature((String) f.get(null))};
        info.applicationInfo.metaData = new Bundle();
        // The reported API level comes from the sdkVersion argument, so tests can install versions
        // the SDK accepts or rejects.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT + ".plugin.base.stub.WXPayEntryActivity");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity with a MAIN and LAUNCHER filter, so the package resolves as a
        // launchable app.
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".ui.LauncherUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Cleared before the new provider is set up, so the list holds only queries made after
        // this install.
        QUERIES.clear();
        // Every query is logged and answered with a null cursor.
        provider("com.tencent.mm.sdk.comm.provider", (uri, projection, args) -> {
            QUERIES.add(uri.getLastPathSegment() + Arrays.toString(args));
            return null;
        });
    }

    static List<Intent> weChatRequests() { // started since the last look
        List<Intent> sent = new ArrayList<>();
        // Drains every started activity; each intent is added in the loop's update step, so the
        // body stays empty.
        for (Intent i; (i = started(x -> true)) != null; sent.add(i)) {
        }
        return sent;
    }

    /** WeChat answers the app's entry activity through the OpenSDK's own channel. */
    static void weChatReplies(Class<? extends Activity> entry, BaseResp resp, int errCode) {
        Context app = RuntimeEnvironment.getApplication();
        // errCode is set before toBundle, so the bundle carries it.
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        // Earlier started activities are drained first, so the started call below returns the
        // intent this send starts.
        weChatRequests();
        // The wrapper reports the WeChat package name, so the message appears to come from that
        // app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
        AppRun.start(entry, started(x -> true));
    }

    /**
     * Only query does anything; the other operations return null or 0 and change nothing.
     */
    public static class Provider extends ContentProvider {
        static Query answer;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return answer.answer(uri, projection, args);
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
