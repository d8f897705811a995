/*
 * Builds Retrofit clients for subclasses: each getRetrofit call makes a new OkHttp client with
 * 20-second connect, write and read timeouts, bound to the given base URL, which subclasses store
 * in the retrofit field.
 */
package com.syvovik.retrofitlibrary.internet;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class BaseRetrofit {

    protected static Gson gson = new Gson();
    protected  Retrofit retrofit;

    /**
     * 传入配置的Retrofit对象
     *
     * @return Retrofit
     */
    protected Retrofit getRetrofit(String url) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // No converter factory is registered, so responses stay the raw ResponseBody that BaseCall
        // declares.
        return new Retrofit
                .Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .build();

    }

}
