package com.syvovik.huiban.teacher;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.teacher.util.AppUtils;
import com.syvovik.retrofitlibrary.UrlManage;

import java.util.Collections;
import java.util.List;

/**
 * The app: hosts React Native with the app's modules and sends native events to JS.
 */
public class MainApplication extends Application implements ReactApplication {

    private static MainApplication instance;
    private static ReactApplicationContext reactApplicationContext;
    private static String cameraPath;

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new TeacherReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppUtils.init(this);
        // The pen library's start-up, without pen listeners yet: MainActivity needs its instance.
        PenLibraryInit.getInstance(this, UrlManage.BASE_URL, null, "1.4.2", UrlManage.CLIENT_ID);
    }

    /**
     * The context set by the pen login, else the one React Native is running.
     */
    public static ReactContext getReactApplicationContext() {
        if (reactApplicationContext != null || instance == null) {
            return reactApplicationContext;
        }
        return instance.reactNativeHost.getReactInstanceManager().getCurrentReactContext();
    }

    public static void setReactApplicationContext(ReactApplicationContext context) {
        reactApplicationContext = context;
    }

    public static String getCameraPath() {
        return cameraPath;
    }

    public static void setCameraPath(String path) {
        cameraPath = path;
    }

    public static void sendEvent(ReactContext reactContext, String eventName, String data) {
        emit(reactContext, eventName, data);
    }

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap data) {
        emit(reactContext, eventName, data);
    }

    public static void sendEvent(String eventName, String data) {
        emit(getReactApplicationContext(), eventName, data);
    }

    private static void emit(ReactContext reactContext, String eventName, Object data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
