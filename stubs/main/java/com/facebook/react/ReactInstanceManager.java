/*
 * Stand-in for React Native's host (not the real library): creates the React context and the
 * native modules of every package, as the bridge does when the host activity starts. No
 * JavaScript engine runs; what JS would call is called on the modules directly.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    /** Brings the React context up once, registering each module under its getName(). */
    public synchronized void createReactContext() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (modules.containsKey(module.getName())) {
                    throw new IllegalStateException("Native module " + module.getName()
                            + " tried to override " + modules.get(module.getName()).getClass().getName());
                }
                modules.put(module.getName(), module);
            }
        }
        currentReactContext = reactContext;
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.setCurrentActivity(activity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    /** The registered native modules by name, as the JS side sees them. */
    public Map<String, NativeModule> getNativeModules() {
        return modules;
    }
}
