/*
 * Lazily created singleton that starts HTTP requests through the Retrofit helpers and keeps the
 * latest call of each kind in a map keyed by a name.
 */
package com.syvovik.huiban.teacher.util;

import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.utils.RequestUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class Request {

    private static Request request;
    /**
     * Holds one call per name; a new request of the same kind replaces the earlier entry.
     */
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
        // The parameter map is shared and cleared on each call, so only soft=11 is sent.
        params.clear();
        params.put("soft", 11);
        Call<ResponseBody> call = RequestUtil.askInternet("getSoftVersionLastest", params, callback);
        putCall("getSoftVersionLastest", call);
    }


    /**
     * 获取客户端版本信息
     */
    public void getClientVersion(String url, Callback<ResponseBody> callback) {
        // The call is enqueued here, so the callback receives the response for the given URL.
        Call<ResponseBody> call = RetrofitService.getInstance().getResponseBodyCall().getUrl(url);
        call.enqueue(callback);
        putCall("getClientVersion", call);
    }


    /**
     * 添加call
     */
    private void putCall(String methodName, Call<ResponseBody> call) {
        calls.put(methodName, call);
    }

}
