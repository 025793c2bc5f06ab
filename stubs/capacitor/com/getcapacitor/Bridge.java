// Stand-in for Capacitor's Bridge: creates the registered plugins, carries calls from the web side to
// them, and hands permission and activity results back to the plugin that asked.
package com.getcapacitor;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Consumer<ActivityResult>> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    Activity getActivity() {
        return activity;
    }

    /** The web side's entry: calls the plugin's @PluginMethod, whose answer goes to answer. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Answer answer) {
        // Runs the plugin method at once on the calling thread, whereas Capacitor's Bridge posts
        // each call to its own plugin thread.
        PluginCall call = new PluginCall(data, answer);
        try {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException exception) {
            call.reject(pluginName + "." + methodName + " is not implemented.", "UNIMPLEMENTED");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    int register(Consumer<ActivityResult> callback) {
        pendingResults.put(nextRequestCode, callback);
        return nextRequestCode++;
    }

    void onResult(int requestCode, ActivityResult result) {
        Consumer<ActivityResult> callback = pendingResults.remove(requestCode);
        if (callback != null) {
            callback.accept(result);
        }
    }

    void destroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }
}
