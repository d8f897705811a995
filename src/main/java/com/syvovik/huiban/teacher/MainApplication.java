/*
 * Application that hosts React Native with TeacherReactPackage, starts the pen library on creation
 * and forwards each pen callback to JavaScript as a device event whose payload is a string, JSON
 * for objects. Events go out through the static sendEvent, which uses the context set by
 * setReactApplicationContext or else React Native's current context, so one of these must exist
 * before any event is sent. Scan results also drive connection: each found device is passed to the
 * pen library's connect while a pen MAC is set.
 */
package com.syvovik.huiban.teacher;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.huiban.penlibrary.util.OnPenListener;
import com.syvovik.huiban.teacher.util.AppUtils;
import com.syvovik.retrofitlibrary.UrlManage;

import java.util.ArrayList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app: hosts React Native with the app's modules, starts the pen library and sends native
 * events to JS. Pen callbacks reach JS as events named after the callback (onConnectFail as
 * EventConnectFail with the code as text, pen notices as onPenNotice).
 */
public class MainApplication extends Application implements ReactApplication, OnPenListener {

    /**
     * Set in onCreate; getReactApplicationContext reaches the React Native host through it.
     */
    private static MainApplication instance;
    /**
     * Set from outside through setReactApplicationContext; while non-null it takes precedence over
     * the host's current context.
     */
    private static ReactApplicationContext reactApplicationContext;
    private static String cameraPath;

    /**
     * The host registers a single package, TeacherReactPackage, so only its modules are visible to
     * JavaScript.
     */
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
        // Builds the library with the server URL, this object as the OnPenListener and the client
        // id; onScaning later calls the argument-less getInstance and expects the instance set up
        // here.
        PenLibraryInit penLibrary = PenLibraryInit.getInstance(this, UrlManage.BASE_URL, this, "1.4.2", UrlManage.CLIENT_ID);
        // Generic library events carry their own event name and text, which are forwarded
        // unchanged.
        penLibrary.setOnEventCallBack(bean -> sendEvent(bean.getEventString(), bean.getString()));
        penLibrary.setOnNoticeListener(notice -> sendEvent("onPenNotice", PenLibraryInit.getGson().toJson(notice)));
    }

    @Override
    public void onAllRecordRefresh() {
        sendEvent("onAllRecordRefresh", "");
    }

    @Override
    public void onBookRefresh(RecordBookData recordBookData) {
        // A null book is sent as an empty string, so JavaScript always receives text.
        sendEvent("onBookRefresh", recordBookData == null ? "" : PenLibraryInit.getGson().toJson(recordBookData));
    }

    @Override
    public void onConnectFail(int code) {
        sendEvent("EventConnectFail", String.valueOf(code));
    }

    @Override
    public void onConnectSuccess() {
        sendEvent("onConnectSuccess", "");
    }

    @Override
    public void onConnecting() {
        sendEvent("onConnecting", "");
    }

    @Override
    public void onDisconncet() {
        sendEvent("onDisconncet", "");
    }

    @Override
    public void onGetPenBattery(String battery) {
        sendEvent("onGetPenBattery", battery);
    }

    @Override
    public void onGetPenSn(String sn) {
        sendEvent("onGetPenSn", sn);
    }

    @Override
    public void onScanFinished(List<BluetoothDevice> list) {
        // Builds a JSON array by joining each pen's JSON object with commas, so two pens give
        // [{...},{...}] and a null or empty list gives [].
        List<String> pens = new ArrayList<>();
        if (list != null) {
            for (BluetoothDevice device : list) {
                pens.add(pen(device));
            }
        }
        sendEvent("onScanFinished", "[" + TextUtils.join(",", pens) + "]");
    }

    /**
     * Each pen found goes to JS; the pen asked for by scanPenAndConnect/connectPen (or the login's)
     * is connected as soon as the scan reports it.
     */
    @Override
    public void onScaning(BluetoothDevice device) {
        sendEvent("onScaning", pen(device));
        // For every device reported while a MAC is set, connect receives both the wanted MAC and
        // the device just found.
        if (!TextUtils.isEmpty(Constant.penMac)) {
            PenLibraryInit.getInstance().getPenInitUtils().connect(Constant.penMac, device);
        }
    }

    private static String pen(BluetoothDevice device) {
        // LinkedHashMap keeps name ahead of address in the JSON text.
        Map<String, String> pen = new LinkedHashMap<>();
        pen.put("name", device.getName());
        pen.put("address", device.getAddress());
        return PenLibraryInit.getGson().toJson(pen);
    }

    /**
     * The context set by the pen login, else the one React Native is running.
     */
    public static ReactContext getReactApplicationContext() {
        // Returns the stored context when set; when the application has not been created it also
        // returns this field, which is then null, instead of calling through a null instance.
        if (reactApplicationContext != null || instance == null) {
            return reactApplicationContext;
        }
        // Can be null while React Native has not yet created its context.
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

    /**
     * reactContext must not be null; the event reaches the JavaScript listeners registered under
     * eventName.
     */
    private static void emit(ReactContext reactContext, String eventName, Object data) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
