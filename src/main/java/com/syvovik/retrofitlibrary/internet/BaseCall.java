package com.syvovik.retrofitlibrary.internet;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface for the shared endpoints; every method returns a raw ResponseBody, so callers
 * parse the payload themselves.
 */
public interface BaseCall {

    /**
     * 动态path路径请求
     * @param path 请求地址
     * @return 响应内容
     */

    @GET
    Call<ResponseBody> getUrl(@Url String path);

    /**
     * 获取加密后的密文
     * @param key 对应的公钥
     * @param param 请求参数
     * @return
     */
    @GET("interface/HuiBanApi.php")
    Call<ResponseBody> getCipherText(@Query("key") String key, @Query("param") String param);

    /**
     *下载文件
     * @param fileUrl
     * @return
     */
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    /**
     *上传文件
     * @param path  上传路径
     * @param partBody 封装的文件请求体
     * @param token 安全token
     * @param transport 传输方式
     * @param description  描述
     * @return
     */
    @Multipart
    @POST
    Call<ResponseBody> uploadFile(@Url String path,@Part MultipartBody.Part partBody, @Part("Token") RequestBody token,
                                  @Part("Transport") RequestBody transport,
                                  @Part("description") RequestBody description);
}
