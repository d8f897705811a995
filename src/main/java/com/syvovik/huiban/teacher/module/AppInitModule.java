/*
 * Lets the React Native side configure the network layer at startup and encrypt text with an RSA
 * public key. initUrl parses a JSON string of endpoint addresses, adjusts some of them and passes
 * them to UrlManage, which keeps them as static state shared across the app. initPublicRsaKey
 * stores a public key in that same UrlManage. encryptByPublicKey reads the key back on each call,
 * so it must run after the key is set, or its callback gets an empty string.
 */
package com.syvovik.huiban.teacher.module;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.utils.RsaUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description:  启动App时初始化三方基础路径</p>
 */

public class AppInitModule  extends ReactContextBaseJavaModule {
    private static final String TAG = "AppInitModule";
    public AppInitModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /*
     定义模块名称
     */
    @NonNull
    @Override
    public String getName() {
        // The JavaScript side looks the module up by this name, which is the class's simple name.
        return this.getClass().getSimpleName();
    }



    /*
    初始化
     */
    @ReactMethod
    public void  initUrl(String json){

        Log.e(TAG, "initUrl: ------------jsonStr=="+json );

        // A null or empty string does nothing, so UrlManage keeps whatever it already held.
        if (!TextUtils.isEmpty(json)){

                // Empty defaults keep the values non-null when parsing fails. getString throws on
                // the first missing key, so later keys stay empty: if "uploadImageUrl" is missing,
                // baseUrl is kept but uploadUrl, previewUrl and controlUrl stay "".
                String baseUrl = "";
                String uploadUrl = "";
                String previewUrl = "";
                String controlUrl = "";
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    baseUrl = jsonObject.getString("baseUrl");
                    uploadUrl = jsonObject.getString("uploadImageUrl");
                    previewUrl = jsonObject.getString("previewUrl");
                    controlUrl = jsonObject.getString("controlUrl");

                }catch (JSONException e){
                    e.printStackTrace();
                }


                if (baseUrl.contains("/interface/HuiBanApi.php?")){
                    baseUrl = baseUrl.replace("/interface/HuiBanApi.php?","");
                }


                String currUploadUrl = uploadUrl;
                // This one upload address, or any address containing that number, is replaced with
                // a fixed upload address; every other value passes through unchanged.
                if (currUploadUrl.equals("https://upload.edu-platform.example/fileUpload")||currUploadUrl.contains("22125")){
                    currUploadUrl = "https://hy-upload.edu-platform.example/fileUploadcty";
                }


                //如果控屏地址为空时，设置成默认地址
                if (TextUtils.isEmpty(controlUrl)){
                    // This default is also used when parsing stopped before "controlUrl" was read.
                    controlUrl = "https://accm.edu-platform.example/";
                }

                Log.e(TAG, "initUrl: ------------baseUrl=="+baseUrl );
                Log.e(TAG, "initUrl: ------------uploadUrl=="+currUploadUrl );
                Log.e(TAG, "initUrl: ------------previewUrl=="+previewUrl );
                Log.e(TAG, "initUrl: ------------controlUrl=="+controlUrl );

                //初始化数据
                UrlManage.initUrl(baseUrl,previewUrl,currUploadUrl,controlUrl,UrlManage.CLIENT_ID,"1.4.2");
                // These log the values read back from UrlManage after initUrl, to show what it
                // actually stored.
                Log.e(TAG, "initUrl: "+"2------------baseUrl=="+UrlManage.BASE_URL );
                Log.e(TAG, "initUrl: "+"2------------uploadUrl=="+UrlManage.UPLOAD_BASE_URL );
                Log.e(TAG, "initUrl: "+"2------------previewUrl=="+UrlManage.PREVIEW_URL );
                Log.e(TAG, "initUrl: ------------controlUrl=="+UrlManage.CONTROLS_BASEURL);
        }
    }


    /**
     * 设置data  RSA公钥加密用的秘钥
     * @param publicKey
     */
    @ReactMethod
    public void initPublicRsaKey(String publicKey){
        Log.e(TAG, "initRsaKey: ----秘钥--"+publicKey );
        // The key is kept in UrlManage and read later by encryptByPublicKey; it is stored even
        // when empty or null.
        UrlManage.setPublicRsaKey(publicKey);
    }


    /**
     * 加密data
     *  @param data
     */
    @ReactMethod
    public void encryptByPublicKey(String data, Callback result){
        // The key is read at call time, so the result depends on the latest initPublicRsaKey call.
        String publicRsaKey = UrlManage.getPublicRsaKey();

        if (!TextUtils.isEmpty(publicRsaKey)){
            try {
                // Text is turned into bytes with the platform default charset. A null data throws
                // inside the try block and is reported as "".
                String encryptByPublicKey = RsaUtils.encryptByPublicKey(data.getBytes(), publicRsaKey);
                result.invoke(encryptByPublicKey);
            } catch (Exception e) {
                e.printStackTrace();
                result.invoke("");
            }

        }else{
            // With no key set, the caller gets "" rather than an error.
            result.invoke("");
        }
    }

}
