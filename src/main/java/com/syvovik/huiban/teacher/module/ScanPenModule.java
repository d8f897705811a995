/*
 * Registers a React Native module named "ScanPenModule" that exposes no methods, so JavaScript can
 * find it by name but call nothing.
 */
package com.syvovik.huiban.teacher.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ScanPenModule extends ReactContextBaseJavaModule {

    private static final String TAG = "ScanPenModule";

    public ScanPenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ScanPenModule";
    }
}
