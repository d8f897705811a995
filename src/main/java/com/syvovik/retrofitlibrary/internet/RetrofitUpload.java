/*
 * Uploads one file as a multipart POST through a lazily created singleton whose Retrofit client is
 * bound to the upload base URL. loadFile(String) wraps the path in a File and delegates to
 * loadFile(File). That method prefixes the file name with a random UUID and URL-encodes it. It
 * then RSA-encrypts the encoded name as the Token part, adds fixed Transport and description
 * parts, and enqueues the call asynchronously. update() rebuilds the client so a changed upload
 * URL applies to later uploads.
 */
package com.syvovik.retrofitlibrary.internet;

import android.util.Log;

import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.utils.RsaUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 *
 * 上传文件服务
 *
 * @see UrlManage#getUploadUrl()
 * @see UrlManage#getUpload_Path()
 *
 */
public class RetrofitUpload extends BaseRetrofit {

    private static final String TAG = "RetrofitUpload";
    /**
     * Created once under the class lock and read without the lock afterwards.
     */
    private static RetrofitUpload retrofitUpload = null;


    public static RetrofitUpload getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (null == retrofitUpload) {
            synchronized (RetrofitUpload.class) {
                if (null == retrofitUpload) {
                    retrofitUpload = new RetrofitUpload();
                }
            }
        }

        return retrofitUpload;
    }


    private RetrofitUpload() {
        Log.e(TAG, "RetrofitUpload:-----" + " " + UrlManage.getUploadUrl() + UrlManage.getUpload_Path());
        // The base URL is read only here and in update(), so a later change in UrlManage needs
        // update() before it applies.
        this.retrofit = getRetrofit(UrlManage.getUploadUrl());

    }

    public void update() {
        Log.e(TAG, "RetrofitUpload:-----" + " " + UrlManage.getUploadUrl() + UrlManage.getUpload_Path());
        this.retrofit = getRetrofit(UrlManage.getUploadUrl());
    }



    /**
     * 上传文件
     *
     * @see #loadFile(File, Callback)
     *
     * @param filePath 文件路径
     * @param callback 回调函数
     * @return
     */
    public Call<ResponseBody> loadFile(String filePath, Callback<ResponseBody> callback) {
        return this.loadFile(new File(filePath),callback);
    }




    /**
     * 上传文件
     *
     * @param file  文件对象
     * @param callback 回调函数
     * @return Call<ResponseBody> ，请求对应的call对象引用
     *
     */
    public Call<ResponseBody> loadFile(File file, Callback<ResponseBody> callback) {
        final String uuid = UUID.randomUUID().toString();
        // The random prefix keeps names distinct; for example, photo.png becomes a 36-character
        // UUID string followed by photo.png.
        final String fileName = uuid + file.getName();

        String encodedFileName = fileName;
        try {
            // If encoding fails, the unencoded name is kept and the upload still goes ahead.
            encodedFileName  = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "loadFile: ======"+ e.getMessage() );
        }
        RequestBody requestBodyFile =  RequestBody.create(MediaType.parse("image/png"),
                file);

        MultipartBody.Part body = MultipartBody.Part.createFormData("FileName", encodedFileName,
                requestBodyFile);

        //RSA加密
        String encryptedToken = "";
        try {
            String rsaPublicKey = UrlManage.getPublicRsaKey();
            // The token encrypts exactly the encoded name that is sent as the part's file name.
            encryptedToken = RsaUtils.encryptByPublicKey(encodedFileName.getBytes(), rsaPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the callback is told with a null call and nothing is uploaded.
            callback.onFailure(null,e);
            return null;
        }

        RequestBody requestToken = RequestBody.create(MediaType.parse("multipart/form-data"), encryptedToken);

        RequestBody requestTransport = RequestBody.create(
                MediaType.parse("multipart/form-data"), "small");
        RequestBody description = RequestBody.create(
                MediaType.parse("multipart/form-data"), "This is a image");
        Log.e(TAG, "loadFile: ---url--"+UrlManage.getUploadUrl()+UrlManage.getUpload_Path());
        Log.e(TAG, "loadFile: ---fileName--"+encodedFileName );
        // The upload path is resolved against the base URL fixed when the client was last built.
        Call<ResponseBody> call = retrofit.create(BaseCall.class).uploadFile(UrlManage.getUpload_Path(),
                body, requestToken, requestTransport, description);
        // enqueue returns at once, and the callback later receives the response or failure; the
        // returned call can be used to cancel it.
        call.enqueue(callback);
        return call;
    }

}
