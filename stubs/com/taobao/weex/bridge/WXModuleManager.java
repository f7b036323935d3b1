// Stand-in for Weex's module manager, the native end of the JS bridge (the Weex SDK is not
// served here; pages' JavaScript does not run, so a run calls modules here as the bridge would).
package com.taobao.weex.bridge;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WXModuleManager {
    private static final Map<String, Class<? extends WXModule>> moduleClasses = new LinkedHashMap<>();
    private static final Map<String, Map<String, WXModule>> instanceModules = new HashMap<>();

    public static void registerModule(String name, Class<? extends WXModule> clazz) {
        moduleClasses.put(name, clazz);
    }

    public static Map<String, Class<? extends WXModule>> getModuleClasses() {
        return moduleClasses;
    }

    /**
     * Calls a page's module method: the module registered under moduleName is created once per
     * instance, and its @JSMethod methodName runs with args converted to the method's parameter
     * types (a JSCallback argument is passed through).
     */
    public static Object callModuleMethod(String instanceId, String moduleName, String methodName, JSONArray args) {
        WXModule module = findModule(instanceId, moduleName);
        Method method = findMethod(module.getClass(), methodName, args);
        Type[] types = method.getGenericParameterTypes();
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> raw = method.getParameterTypes()[i];
            params[i] = arg == null || raw.isInstance(arg) ? arg : TypeUtils.cast(arg, types[i], ParserConfig.getGlobalInstance());
        }
        try {
            // The method runs on the calling thread and its return value is passed back. Weex runs
            // JSMethods marked uiThread, which is their default, on the UI thread.
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : module, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(moduleName + "." + methodName, e.getCause() != null ? e.getCause() : e);
        }
    }

    private static WXModule findModule(String instanceId, String moduleName) {
        Map<String, WXModule> modules = instanceModules.get(instanceId);
        if (modules == null) {
            modules = new LinkedHashMap<>();
            instanceModules.put(instanceId, modules);
        }
        WXModule module = modules.get(moduleName);
        if (module == null) {
            Class<? extends WXModule> clazz = moduleClasses.get(moduleName);
            WXSDKInstance instance = WXSDKManager.getInstance().getSDKInstance(instanceId);
            if (clazz == null || instance == null) {
                throw new IllegalArgumentException("no module " + moduleName + " for instance " + instanceId);
            }
            try {
                module = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            module.mWXSDKInstance = instance;
            modules.put(moduleName, module);
        }
        return module;
    }

    /**
     * Overloads are told apart by count, then by the arguments' own types: of the methods that
     * take the arguments as they are, the one with the most specific parameters wins.
     */
    private static Method findMethod(Class<?> clazz, String name, JSONArray args) {
        Method candidate = null;
        Method best = null;
        // Overloads are resolved here; Weex's module registry keeps one method per name or alias.
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || method.getAnnotation(JSMethod.class) == null
                    || method.getParameterTypes().length != args.size()) {
                continue;
            }
            candidate = method;
            boolean exact = true;
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                Class<?> type = method.getParameterTypes()[i];
                exact &= arg == null || type.isInstance(arg) || type.isPrimitive();
            }
            if (exact && (best == null || isMoreSpecific(method, best))) {
                best = method;
            }
        }
        if (candidate == null) {
            throw new IllegalArgumentException("no method " + name + " taking " + args.size() + " arguments in " + clazz);
        }
        return best != null ? best : candidate;
    }

    private static boolean isMoreSpecific(Method a, Method b) {
        for (int i = 0; i < a.getParameterTypes().length; i++) {
            if (!b.getParameterTypes()[i].isAssignableFrom(a.getParameterTypes()[i])) {
                return false;
            }
        }
        return true;
    }

    /** The modules the instance has created so far, in creation order. */
    public static List<WXModule> getModules(String instanceId) {
        Map<String, WXModule> modules = instanceModules.get(instanceId);
        return modules == null ? new ArrayList<WXModule>() : new ArrayList<>(modules.values());
    }

    public static void destroyInstanceModules(String instanceId) {
        instanceModules.remove(instanceId);
    }
}
