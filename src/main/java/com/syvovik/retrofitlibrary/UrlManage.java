/*
 * Holds the network layer's endpoint settings in public static fields: the base API URL, preview
 * URL, controls URL, upload host and path, client id, version code and an RSA key. initUrl sets
 * them together, splits the upload URL into host and path, and then makes the RetrofitService and
 * RetrofitUpload singletons refresh from the new values. The narrower setters only assign fields
 * and trigger no refresh, and any code can also read or overwrite the fields directly.
 */
package com.syvovik.retrofitlibrary;

import android.util.Log;

import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.syvovik.retrofitlibrary.internet.RetrofitUpload;

public class UrlManage {
    public static String BASE_URL = "http://upload.sample-edu.example";
    public static String PREVIEW_URL = "https://res.sample-school.example/";
    public static String UPLOAD_URL = "https://upload.sample-school.example/";
    public static String VERSION_CODE;
    public static String publicRsaKey = "";
    public static int CLIENT_ID = 11;
    private static final String TAG = "UrlManage";
    private static UrlManage manage;
    public static String CONTROLS_BASEURL = "https://accm.sample-school.example";
    public static String UPLOAD_BASE_URL = "http://zy-upload.sample-cloud.example";
    public static String UPLOAD_PATH = "/fileUpload";


    public static String getControlsBaseurl() {
        return CONTROLS_BASEURL;
    }

    public static String getBASE_URL() {
        // BASE_URL is stored without a trailing slash, and this getter appends one.
        return BASE_URL + "/";
    }

    public static String getUploadUrl() {
        return UPLOAD_BASE_URL;
    }
    public static String getUpload_Path() {
        return UPLOAD_PATH;
    }

    public static void setBASE_URL(String baseurl) {
        BASE_URL = baseurl;
    }

    /**
     * Assigns the fields only; existing Retrofit instances are not told to update.
     */
    public static void setBASE_URL(String base_url, String versionCode, int clientid) {
        BASE_URL = base_url;
        CLIENT_ID = clientid;
        VERSION_CODE = versionCode;
    }

    public static void initUrl(String baseUrl, String previewUrl, String uploadUrl, String controlsBaseUrl, int clientId, String versionCode) {
        BASE_URL = baseUrl;
        CLIENT_ID = clientId;
        VERSION_CODE = versionCode;
        PREVIEW_URL = previewUrl;
        CONTROLS_BASEURL = controlsBaseUrl;
        // The split runs before the update calls below so the upload client sees the new host and
        // path.
        setUpload_Host(uploadUrl);
        Log.e(TAG, "initUrl:--- BASE_URL--" + BASE_URL);
        Log.e(TAG, "initUrl:--- UPLOAD_URL--" + UPLOAD_BASE_URL);
        Log.e(TAG, "initUrl:--- PREVIEW_URL--" + PREVIEW_URL);
        RetrofitService.getInstance().update();
        RetrofitUpload.getInstance().update();
    }

    private static void setUpload_Host(String uploadUrl) {
        int schemeIndex = uploadUrl.indexOf("://");//获取://出现的位置
        int last = uploadUrl.indexOf("/", schemeIndex + 3);//向后偏移三个位置 然后 在查找/ 第一次出现位置
        // In that case UPLOAD_PATH ends up empty.
        if (last < 0) {//没有路径时 整个地址都是host
            last = uploadUrl.length();
        }
        String tempHost = uploadUrl.substring(0, last);//截取该/之前的所有字符串
        Log.e(TAG, "setUpload_Host: host=" + tempHost);
        String tempPath= uploadUrl.substring(last,uploadUrl.length());//截取该/及之后的所有字符串
        Log.e(TAG, "setUpload_Host: path=" + tempPath);
        UPLOAD_BASE_URL = tempHost;
        UPLOAD_PATH = tempPath;
    }

    public static void setPublicRsaKey(String key) {
        publicRsaKey = key;
    }

    public static String getPublicRsaKey() {
        return publicRsaKey;
    }

}
