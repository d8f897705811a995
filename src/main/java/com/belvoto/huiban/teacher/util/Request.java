package com.belvoto.huiban.teacher.util;

import com.belvoto.retrofitlibrary.utils.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class Request {

    private static Request request;
    private Map<String, Call<ResponseBody>> calls;
    private Map<String, Object> params = new HashMap<>();

    private Request() {
        calls = new HashMap<>();
    }

    /**
     * 懒汉式单例
     */
    public static Request getInstanse() {
        if (request == null) {
            request = new Request();
        }
        return request;
    }

    /**
     * 获取APK信息
     */
    public void getAPKInfo(Callback<ResponseBody> callback) {
        params.clear();
        params.put("soft", 11);
        Call<ResponseBody> call = RequestUtil.askInternet("getSoftVersionLastest", params, callback);
        putCall("getSoftVersionLastest", call);
    }


    /**
     * 添加call
     */
    private void putCall(String methodName, Call<ResponseBody> call) {
        calls.put(methodName, call);
    }

}
