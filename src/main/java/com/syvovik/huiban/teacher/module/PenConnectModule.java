/*
 * Exposes the smart-pen library to React Native JavaScript. initPen hands the login JSON and the
 * license bytes to the PenLibraryInit singleton, and stores the React context in MainApplication.
 * The scan, connect, cancel and battery calls forward to the library's pen utilities. The
 * remaining methods read or reset the student fields held statically in Constant: disConnectPen
 * and clearStuInfo blank them, and getPiYueState reads the name back.
 */
package com.syvovik.huiban.teacher.module;

import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.util.PermissionUtil;
import com.syvovik.huiban.teacher.BszhMyLicense;
import com.syvovik.huiban.teacher.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PenConnectModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PenConnectModule";

    public PenConnectModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, "PenConnectModule", so renaming the class
        // changes the name JavaScript must use.
        return getClass().getSimpleName();
    }

    @ReactMethod
    public void initPen(String loginjson) {
        Log.e(TAG, "initPen:loginJson-->" + loginjson);
        //设置RN的上下文，回调使用
        MainApplication.setReactApplicationContext(getReactApplicationContext());

        TextUtils.isEmpty(loginjson);
        //初始化笔的信息
        PenLibraryInit.getInstance().initLoginBean(loginjson, BszhMyLicense.getBytes());
        Log.e(TAG, "initPen: --bszh--证书---" + BszhMyLicense.getBytes().length + "----");
    }

    @ReactMethod
    public void getPenBattery() {
        // Each hardware call is gated on PermissionUtil.checkPermissionAndOpen(); when that
        // returns false the method returns silently and JavaScript gets neither a result nor an
        // error.
        if (!PermissionUtil.checkPermissionAndOpen()) return;
        //获取电量
        PenLibraryInit.getInstance().getPenInitUtils().getPenBattery();
        Log.e(TAG,"getPenBattery");
    }

    @ReactMethod
    public void scanPen() {
        Log.e(TAG,"scanPen---1111");
        if (!PermissionUtil.checkPermissionAndOpen()) return;
        PenLibraryInit.getInstance().getPenInitUtils().scan();
        Log.e(TAG,"scanPen");
    }

    @ReactMethod
    public void scanPenAndConnect(String mac) {
        Log.e(TAG,"scanPenAndConnect---:MAC:=="+mac);
        if (!PermissionUtil.checkPermissionAndOpen()) return;
        PenLibraryInit.getInstance().getPenInitUtils().scanAndConnect(mac);
        Log.e(TAG,"scanPenAndConnect:MAC:"+mac);
    }

    @ReactMethod
    public void cancelScan() {
        if (!PermissionUtil.checkPermissionAndOpen()) return;
        PenLibraryInit.getInstance().getPenInitUtils().cancelScan();
        Log.e(TAG,"cancelScan");
    }

    @ReactMethod
    public void connectPen(String mac){
        Log.e("connectPen", "connectPen: " + mac);
        if (!PermissionUtil.checkPermissionAndOpen()) return;
        // This is the same library call as scanPenAndConnect, so both entry points scan for the
        // given MAC and then connect.
        PenLibraryInit.getInstance().getPenInitUtils().scanAndConnect(mac);
        Log.e(TAG,"connectPen:MAC:"+mac);
    }

    @ReactMethod
    public void disConnectPen(String mac){
        Log.e("disConnectPen", "disConnectPen: " + mac);
        // Unlike scanning and connecting, disconnect is not gated on the permission check.
        PenLibraryInit.getInstance().getPenInitUtils().disconncet(mac);
        Log.e(TAG,"disConnectPen:MAC:"+mac);

        // After disconnecting, the current student's name and id are blanked and the unfinished
        // flag is cleared, so getPiYueState then reports no student.
        Constant.stuName = "";
        Constant.stuId = "";
        Constant.isUnFinished = false;
    }

    @ReactMethod
    public void requestStuPage(String classId){
        // TextUtils.isEmpty treats null and "" alike, so either falls back to Constant.classId;
        // e.g. requestStuPage("") uses Constant.classId, while requestStuPage("12") uses "12".
        if(TextUtils.isEmpty(classId)){
            PenLibraryInit.getInstance().getTeacherPiYueList(Constant.classId);
        }else{
            PenLibraryInit.getInstance().getTeacherPiYueList(classId);
        }
    }

    @ReactMethod
    public void getPiYueState(Callback callback){
        Log.e("getPiYueState", "");
        // The callback always receives a string: "" when stuName is null or empty, otherwise the
        // name itself.
        if(TextUtils.isEmpty(Constant.stuName)){
            callback.invoke("");
        }else{
            callback.invoke(Constant.stuName);
        }
    }

    @ReactMethod
    public void clearStuInfo(){
        // Unlike disConnectPen, this leaves Constant.isUnFinished and the pen connection
        // untouched.
        Constant.stuName = "";
        Constant.stuId = "";
    }
}
