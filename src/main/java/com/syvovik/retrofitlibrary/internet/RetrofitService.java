package com.syvovik.retrofitlibrary.internet;

import android.util.Log;

import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ResultBean;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * API service on {@link UrlManage#getBASE_URL()}: every call goes to
 * {@code interface/HuiBanApi.php?key=METHOD&param=JSON}.
 */
public class RetrofitService extends BaseRetrofit {

    private static final String TAG = "RetrofitService";
    private static RetrofitService retrofitService = null;
    private BaseCall baseCall;

    public static RetrofitService getInstance() {
        if (null == retrofitService) {
            synchronized (RetrofitService.class) {
                if (null == retrofitService) {
                    retrofitService = new RetrofitService();
                }
            }
        }
        return retrofitService;
    }

    private RetrofitService() {
        update();
    }

    /**
     * Rebuilds the client after the API base URL changes.
     */
    public void update() {
        Log.e(TAG, "RetrofitService:-----" + UrlManage.getBASE_URL());
        this.retrofit = getRetrofit(UrlManage.getBASE_URL());
        this.baseCall = retrofit.create(BaseCall.class);
    }

    public BaseCall getResponseBodyCall() {
        return baseCall;
    }

    /**
     * Calls the API method with its parameters already as JSON text.
     */
    public Call<ResponseBody> getServiceResult(String method, String params, Callback<ResponseBody> callback) {
        Call<ResponseBody> call = baseCall.getCipherText(method, params);
        call.enqueue(callback);
        return call;
    }

    /**
     * Calls the API method with its parameters as a map, sent as JSON.
     */
    public Call<ResponseBody> getServiceMapResult(String method, Map<String, Object> params, Callback<ResponseBody> callback) {
        return getServiceResult(method, gson.toJson(params), callback);
    }

    /**
     * Answer of the API, {code, msg, data}, parsed into T; a body that can't be read is an error.
     */
    public abstract static class CallResult<T extends ResultBean> extends CallPlaintext<T> {

        public CallResult(Class<T> type) {
            super(type);
        }

        protected abstract void success(T data);

        @Override
        protected final void result(T data) {
            success(data);
        }
    }

    /**
     * Plain answer (such as the file upload's) parsed as T, without the {code, msg} envelope.
     */
    public abstract static class CallPlaintext<T> implements Callback<ResponseBody> {
        private final Class<T> type;

        public CallPlaintext(Class<T> type) {
            this.type = type;
        }

        protected abstract void result(T data);

        protected abstract void error(String message);

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            T data;
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    error("HTTP " + response.code());
                    return;
                }
                data = gson.fromJson(response.body().string(), type);
            } catch (Exception e) {
                error(String.valueOf(e.getMessage()));
                return;
            }
            if (data == null) {
                error("empty response");
            } else {
                result(data);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            error(String.valueOf(t == null ? null : t.getMessage()));
        }
    }
}
