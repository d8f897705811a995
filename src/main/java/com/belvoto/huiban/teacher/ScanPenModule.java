/*
 * React Native bridge module registered as ScanPenModule that exposes no methods to JS, only its
 * name.
 */
package com.belvoto.huiban.teacher;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class ScanPenModule extends ReactContextBaseJavaModule {

    private final static String TAG = "ScanPenModule";

    public ScanPenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ScanPenModule";
    }
}
