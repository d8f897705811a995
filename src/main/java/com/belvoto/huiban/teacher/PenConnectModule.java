/*
 * React Native bridge module that forwards pen setup, scanning, connection and status calls from
 * JS to the pen library singleton. initPen stores the React context in MainApplication and hands
 * the login JSON and licence bytes to the library, so it is expected before the other calls. Each
 * scanning and connection method first checks the location permission and returns when that check
 * fails, giving JS no result. disConnectPen clears the shared Constant student fields, which
 * getPiYueState reads.
 */
package com.belvoto.huiban.teacher;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.data.Constant;
import com.belvoto.huiban.penlibrary.util.PermissionUtil;

public class PenConnectModule extends ReactContextBaseJavaModule {

    private final static String TAG = "PenConnectModule";

    public PenConnectModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    //获取授权
    @ReactMethod
    public void initPen(String loginJson) {
        Log.e(TAG, "initPen:loginJson-->" + loginJson);
        MainApplication.setReactApplicationContext(getReactApplicationContext());

        TextUtils.isEmpty(loginJson);
        if ("bszh".equals("bszh")) {
            // The login JSON is passed on as received, empty or not, together with the licence
            // bytes.
            PenLibraryInit.getInstance().initLoginBean(loginJson, BszhMyLicense.getBytes());
            Log.e(TAG, "initPen: --bszh--证书--------");
        } else if ("bszh".equals("belvoto")) {
            PenLibraryInit.getInstance().initLoginBean(loginJson, BelvotoMyLicense.getBytes());
            Log.e(TAG, "initPen: --belvoto--证书--------");
        }
    }

    /**************
     * **笔连接部分
     **************/
    @ReactMethod
    public void getPenBattery() {
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            // Returning here sends nothing back to JS, so the call simply has no effect.
            return;
        }
        PenLibraryInit.getInstance().getPenInitUtils().getPenBattery();
        Log.e(TAG, "getPenBattery");
    }

    @ReactMethod
    public void scanPen() {
        Log.e(TAG, "scanPen---1111");
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            return;
        }
        PenLibraryInit.getInstance().getPenInitUtils().scan();
        Log.e(TAG, "scanPen");
    }

    @ReactMethod
    public void scanPenAndConnect(String mac) {
        Log.e(TAG, "scanPenAndConnect---:MAC:==" + mac);
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            return;
        }
        // scanAndConnect takes the target MAC, so scanning and connecting happen in one library
        // call.
        PenLibraryInit.getInstance().getPenInitUtils().scanAndConnect(mac);
        Log.e(TAG, "scanPenAndConnect:MAC:" + mac);
    }

    @ReactMethod
    public void cancelScan() {
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            return;
        }
        PenLibraryInit.getInstance().getPenInitUtils().cancelScan();
        Log.e(TAG, "cancelScan");
    }

    @ReactMethod
    public void connectPen(String mac) {
        Log.e("connectPen", "connectPen: " + mac);
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            return;
        }
        // This uses the same scanAndConnect call as scanPenAndConnect, so both behave alike for a
        // given MAC.
        PenLibraryInit.getInstance().getPenInitUtils().scanAndConnect(mac);
        Log.e(TAG, "connectPen:MAC:" + mac);
    }

    @ReactMethod
    public void disConnectPen(String mac) {
        Log.e("disConnectPen", "disConnectPen: " + mac);
        //判断是否获取定位权限
        if (!PermissionUtil.checkPermissionAndOpen()) {
            return;
        }
        PenLibraryInit.getInstance().getPenInitUtils().disconncet(mac);
        Log.e(TAG, "disConnectPen:MAC:" + mac);
        // Clearing the student fields after disconnecting makes getPiYueState report an empty
        // string and getCommitRecord log an empty id.
        Constant.stuName = "";
        Constant.stuId = "";
    }

    @ReactMethod
    public void getPiYueState(Callback callback) {
        Log.e("getPiYueState", "");

        // TextUtils.isEmpty is true for null as well as "", so JS gets an empty string in both
        // cases and never null.
        if (TextUtils.isEmpty(Constant.stuName)) {
            callback.invoke("");
        } else {
            callback.invoke(Constant.stuName);
        }
    }

}
