/*
 * Lazily created singleton that starts upload requests through RequestUtil and remembers the last
 * Call of each request under its name.
 */
package com.syvovik.huiban.teacher.request;

import com.syvovik.retrofitlibrary.utils.RequestUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Requests of the teacher screens; keeps the latest call of each by name.
 */
public class HJRequest {

    private static HJRequest request;
    private Map<String, Call<ResponseBody>> callMap = new HashMap<>();

    private HJRequest() {
    }

    public static HJRequest getInstanse() {
        if (request == null) {
            request = new HJRequest();
        }
        return request;
    }

    /**
     * 上传文件
     */
    public void commitPicture(File file, Callback<ResponseBody> callback) {
        Call<ResponseBody> call = RequestUtil.commitPicture(file, callback);
        // A new upload replaces the stored call under commitPicture; the earlier call is not
        // cancelled, only no longer held here.
        callMap.put("commitPicture", call);
    }
}
