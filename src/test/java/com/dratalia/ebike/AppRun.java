/*
 * Test helpers that drive the app under Robolectric. Activities are built and taken to the resumed
 * state, and page module calls go through WXModuleManager with their arguments packed into a
 * JSONArray. After each step the main looper is drained, so posted work runs before the test
 * looks. Answers from background threads are collected by Callback and awaited with waitFor, which
 * keeps draining the looper. reset must run after each test, because the singletons it clears
 * would otherwise carry activities, modules and instances into the next one.
 */
package com.dratalia.ebike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.bridge.WXModuleManager;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way Android and its pages do: starts activities, calls page modules through
 * the Weex bridge, answers permission requests and waits for answers from other threads.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Process-wide singletons of the app and its libraries outlive a test: clear them after each. */
    public static void reset() {
        try {
            // The activity stack is emptied in place and its main activity dropped, while the
            // other singletons have their static fields set to null.
            Object stack = get(Class.forName("com.dratalia.ebike.Utils.ActivityStack$InstanceHolder"), null, "INSTANCE");
            ((Collection<?>) get(stack.getClass(), stack, "activityStack")).clear();
            set(stack.getClass(), stack, "mainActivity", null);
            for (String name : new String[]{"com.dratalia.ebike.weex.Utils.JsFileManager", "com.dratalia.ebike.Utils.download.UpdateManager",
                    "com.dratalia.ebike.Utils.download.DownloadPrefs", "com.dratalia.ebike.Utils.download.DownloadHelper"}) {
                set(Class.forName(name), null, "instance", null);
            }
            set(Class.forName("com.karumi.dexter.Dexter"), null, "instance", null);
            set(Class.forName("org.greenrobot.eventbus.EventBus"), null, "defaultInstance", null);
            ((Map<?, ?>) get(WXModuleManager.class, null, "instanceModules")).clear();
            WXSDKManager.getInstance().getAllInstanceMap().clear();
            ((List<?>) get(Class.forName("com.umeng.analytics.MobclickAgent"), null, "EVENTS")).clear();
        } catch (ReflectiveOperationException e) {
            // A missing class or field becomes an unchecked failure, so a renamed field fails the
            // test at teardown instead of being silently skipped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField sees only fields declared on the named class itself, not inherited ones, so
     * each field is looked up on its declaring class; a null target means a static field.
     */
    private static Object get(Class<?> cls, Object target, String field) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> cls, Object target, String field, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Starts the app's launcher activity and lets its page render. */
    public static WXMainPageActivity launch() {
        // setup() creates, starts, resumes and shows the activity; idle then runs whatever its
        // page posted to the main looper.
        WXMainPageActivity activity = Robolectric.buildActivity(WXMainPageActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity Android would start for the intent. */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The live Weex instance of a page's activity. */
    public static WXSDKInstance instance(Activity activity) {
        WXSDKInstance found = null;
        for (WXSDKInstance instance : WXSDKManager.getInstance().getAllInstanceMap().values()) {
            // Destroyed instances are skipped. If several live ones belong to the activity, the
            // last one iterated wins, and with none the result is null.
            if (instance.getContext() == activity && !instance.isDestroyed()) {
                found = instance;
            }
        }
        return found;
    }

    /** What the page's script does with weex.requireModule(module)[method](args...). */
    public static Object call(Activity page, String module, String method, Object... args) {
        // The varargs are copied into a mutable list before wrapping. Only the module method's
        // direct return value comes back here; answers given through a callback arrive separately.
        Object result = WXModuleManager.callModuleMethod(instance(page).getInstanceId(), module, method,
                new JSONArray(new ArrayList<>(Arrays.asList(args))));
        idle();
        return result;
    }

    /** Answers the permission request Dexter is making, as the user would in the system dialog. */
    public static void answerPermissions(boolean grant) {
        // The next activity the application was asked to start is taken to be Dexter's request, so
        // this must follow the module call that triggered it, with no other activity started in
        // between.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        idle();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // 0 and -1 are Android's PERMISSION_GRANTED and PERMISSION_DENIED. Granting in the shadow
        // application before delivering the result makes later permission checks agree with it.
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, results);
        idle();
    }

    /** Runs the main looper until the condition holds; answers from other threads land there. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second limit bounds every await in the tests. The 10 ms sleep gives other threads
        // time to post work, which the next idle pass then runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A page callback: keeps every answer. */
    public static class Callback implements JSCallback {
        public final List<Object> answers = new ArrayList<>();

        /**
         * Both methods are synchronized because answers may come from threads other than the
         * test's; tests that read answers directly see a plain ArrayList.
         */
        @Override
        public synchronized void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }

        public synchronized Object last() {
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }

        /**
         * A null answer does not end the wait, so await returns only once a non-null value has
         * arrived, and it returns the latest one.
         */
        public Object await() {
            waitFor(() -> last() != null);
            return last();
        }
    }
}
