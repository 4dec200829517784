// Stand-in for Capacitor's Android runtime (not served by any registry here): only what this app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Joins the web layer to the registered plugins, whose methods run on a plugin thread of its own. */
public class Bridge {
    private final Activity activity;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    // The app's Capacitor configuration's "plugins" section: one object per plugin name.
    private final JSObject config = new JSObject();
    private final HandlerThread pluginThread = new HandlerThread("CapacitorPlugins");
    private final Handler pluginHandler;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        pluginThread.start();
        pluginHandler = new Handler(pluginThread.getLooper());
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
            }
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(plugin));
            plugin.load();
        }
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public JSObject getConfig() {
        return config;
    }

    public PluginHandle getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** Runs the plugin's {@code @PluginMethod} on the plugin thread, as the web layer's call does. */
    public CompletableFuture<JSObject> callPluginMethod(String pluginName, String methodName, JSObject data) {
        CompletableFuture<JSObject> outcome = new CompletableFuture<>();
        PluginCall call = new PluginCall(data, outcome);
        pluginHandler.post(() -> {
            try {
                Plugin plugin = plugins.get(pluginName).getInstance();
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) {
                    throw new NoSuchMethodException(methodName);
                }
                method.invoke(plugin, call);
            } catch (InvocationTargetException e) {
                call.reject(pluginName + "." + methodName + " threw " + e.getCause(), "EXCEPTION", e);
            } catch (ReflectiveOperationException | NullPointerException e) {
                // No such method, or (NullPointerException) no plugin under that name.
                call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED", e);
            }
        });
        return outcome;
    }

    void onPause() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnPause();
        }
    }

    void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
        pluginThread.quitSafely();
    }
}
