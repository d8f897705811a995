/*
 * Stand-in for React Native's bridge (not the real library): the context the modules live in.
 * getJSModule(RCTDeviceEventEmitter.class) hands each event to the JS side, which here is
 * whatever jsEventSink the host that plays JS sets (by default it is printed).
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    /** Where events emitted to JS go. */
    public static volatile BiConsumer<String, Object> jsEventSink =
            (name, data) -> System.out.println("event " + name + " " + data);

    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> jsEventSink.accept(name, data);
        return (T) emitter;
    }
}
