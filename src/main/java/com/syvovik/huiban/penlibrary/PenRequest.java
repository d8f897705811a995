/*
 * Sends the pen module's server requests. Most methods clear the shared map, fill it with that
 * request's parameters, pass it with an action name to RequestUtil.askInternet, and store the
 * returned Call in callMap under that same name. Results reach the caller only through the
 * Callback it passes in. The two cancel methods later look up callMap by action name. getUrlData
 * differs: it enqueues its own Call and returns it without storing it.
 */
package com.syvovik.huiban.penlibrary;

import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.utils.RequestUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class PenRequest {

    /**
     * Shared by every request that sends parameters, so each one clears it first. Without the
     * clear, keys such as penSource or bookPage from an earlier request would be sent again.
     */
    private Map<String, Object> map = new HashMap<>();
    private static PenRequest request;
    /**
     * Holds one entry per action name. A later request with the same name overwrites the earlier
     * Call without cancelling it, so after that only the newest one can be cancelled.
     */
    private Map<String, Call<ResponseBody>> callMap = new HashMap<>();

    private PenRequest() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PenRequest getInstanse() {

        if (request == null) {
            request = new PenRequest();
        }

        return request;
    }


    //获取apk信息
    public void getAPKInfo(Callback<ResponseBody> callback) {
        map.clear();
        map.put("soft", 5);
        Call<ResponseBody> call = RequestUtil.askInternet("getSoftVersionLastest", map, callback);
        putCall("getSoftVersionLastest", call);
    }

    //获取输入提下载地址
    public Call<ResponseBody> getUrlData(String url, Callback<ResponseBody> callback) {

        Call<ResponseBody> call = RetrofitService.getInstance().getResponseBodyCall().getUrl(url);
        call.enqueue(callback);
        return call;
    }

    //根据用户id，获取用户标识信息
    public void getPenByUserId(String userId, Callback<ResponseBody> callback) {

        map.clear();
        map.put("userId", userId);
        map.put("penSource", Constant.penType);
        Call<ResponseBody> call = RequestUtil.askInternet("getPenByUserId", map, callback);
        putCall("getPenByUserId", call);
    }

    //获取笔点位置的模块图片
    public void getStuIdentifyCodeDetailFind(String schoolId, String bookPage, int x, int y, Callback<ResponseBody> callback) {
        map.clear();
        map.put("schoolId", schoolId);
        map.put("bookPage", bookPage);
        map.put("x", x);
        map.put("y", y);
        Call<ResponseBody> call = RequestUtil.askInternet("getStuIdentifyCodeDetailFind", map, callback);
        putCall("getStuIdentifyCodeDetailFind", call);
    }

    //绑定pad和笔，mac去掉冒号后提交
    public void bindPadAndPen(String userId, String mac, Callback<ResponseBody> callback) {
        map.clear();
        // Colons are removed only when mac is non-empty. For example, "AA:BB:CC" is sent as
        // "AABBCC", while null or "" is sent unchanged.
        if (!TextUtils.isEmpty(mac))
            mac = mac.replaceAll(":", "");

        map.put("userId", userId);
        map.put("mac", mac);
        map.put("penSource", Constant.penType);
        Call<ResponseBody> call = RequestUtil.askInternet("bindPadAndPen", map, callback);
        putCall("bindPadAndPen", call);
    }

    //获取课堂内容数据
    public void getPaveMainById(String stuId, String teaId, String bookPage, Callback<ResponseBody> callback) {
        map.clear();
        map.put("stuId", stuId);
        map.put("teaId", teaId);
        map.put("bookPage", bookPage);
        map.put("penSource", Constant.penType);
        Call<ResponseBody> call = RequestUtil.askInternet("getPaveMainById", map, callback);
        putCall("getPaveMainById", call);
    }

    /**
     * 获取班级绑定页码信息
     */
    public void getClassBookPage(String classId, Callback<ResponseBody> callback) {
        map.clear();
        // The single classId is sent under the plural key classIds.
        map.put("classIds", classId);
        Call<ResponseBody> call = RequestUtil.askInternet("getClassBookPage", map, callback);
        putCall("getClassBookPage", call);
    }

    /**
     * 提交任务结果
     */
    public void commitStuWorkAnswer(String body, Callback<ResponseBody> callback) {
        map.clear();
        // Sends the body string as given; the map cleared above is not passed.
        Call<ResponseBody> call = RequestUtil.askInternet("commitStuWorkAnswer", body, callback);
        putCall("commitStuWorkAnswer", call);
    }

    /**
     * 上传笔手数据
     */
    public void uploadPenWork(String listJson, String stuId, String bookPage, int version, String workId, Callback<ResponseBody> callback) {
        map.clear();
        map.put("trailAddress", listJson);
        map.put("stuId", stuId);
        map.put("bookPage", bookPage);
        // Here penSource comes from the version argument, whereas the other pen requests send
        // Constant.penType.
        map.put("penSource", version);//笔种类别
        map.put("workId", workId);//任务id
        map.put("userType", 2);//用户类型（1：学生，2：老师
        map.put("teaId", Constant.userId);//老师编号

        // Logs every parameter at error level before sending, including the full trailAddress
        // JSON.
        for (String key:map.keySet()){
            Log.e("uploadPenWork","uploadPenWork:"+key+"--->"+map.get(key));
        }

        Call<ResponseBody> call = RequestUtil.askInternet("uploadPenWork", map, callback);
        putCall("uploadPenWork", call);
    }

    /**
     * 上传图片
     *
     */
    public void commitPicture(File file, Callback<ResponseBody> callback) {
        map.clear();
        Call<ResponseBody> call = RequestUtil.commitPicture(file, callback);
        putCall("commitPicture", call);
    }


    /**
     * 获取图片前缀
     */
    public void getWebPath(Callback<ResponseBody> callback) {
        map.clear();
        // The cast to String selects the askInternet overload that takes a body string, so null is
        // passed in place of a map.
        Call<ResponseBody> call = RequestUtil.askInternet("getWebPath", (String) null, callback);
        putCall("getWebPath", call);
    }

    public void cancelAllRequest() {
        for (Call<ResponseBody> call : callMap.values()) {
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
        callMap.clear();
    }

    /**
     * The argument is the action name used as the callMap key, such as "uploadPenWork", not a full
     * URL. Names with no entry are ignored.
     */
    public void cancleRequest(String url) {
        if (callMap.containsKey(url)) {
            Call<ResponseBody> call = callMap.get(url);
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
            callMap.remove(url);
        }
    }

    private void putCall(String url, Call<ResponseBody> call) {
        callMap.put(url, call);
    }
}
