/*
 * Starts requests through the singleton Retrofit service and upload helpers, keeping the latest
 * call in one static field so it can be cancelled.
 */
package com.syvovik.retrofitlibrary.utils;

import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.internet.RetrofitUpload;

import java.io.File;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class RequestUtil {
    /**
     * Shared by all instances and overwritten by every request method, so it holds only the most
     * recently started call.
     */
    private static Call<ResponseBody> call;

    /**
     * Cancels only the last call started; does nothing if none exists or it is already cancelled.
     */
    public void cancel() {
        if (null != call && !call.isCanceled()) {
            call.cancel();
        }
    }

    public static Call<ResponseBody> askInternet(String method, String params, Callback<ResponseBody> callback) {
        call = RetrofitService.getInstance().getServiceResult(method, params, callback);
        return call;
    }

    public static Call<ResponseBody> askInternet(String method, Map<String, Object> params, Callback<ResponseBody> callback) {
        call = RetrofitService.getInstance().getServiceMapResult(method, params, callback);
        return call;
    }

    public static Call<ResponseBody> commitPicture(File f, Callback<ResponseBody> callback) {
        call = RetrofitUpload.getInstance().loadFile(f, callback);
        return call;
    }

    public static Call<ResponseBody> commitTxt(File f, Callback<ResponseBody> callback) {
        call = RetrofitUpload.getInstance().loadFile(f, callback);
        return call;
    }
}
