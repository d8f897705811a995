/*
 * Exposes app-level services to React Native: update checking, a storage permission request, the
 * app version, a device identifier and the size of a remote image. getImgWH does not answer
 * through a callback. It fetches the image asynchronously and reports the result as an app-wide
 * "EventImageInfo" or "EventImageError" event through MainApplication.sendEvent. The JavaScript
 * side must therefore listen for those events and use the echoed url to match results to requests.
 * The other methods either answer through a callback or act on the UI or device state.
 */
package com.syvovik.huiban.teacher.module;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.util.PermissionUtil;
import com.syvovik.huiban.teacher.MainApplication;
import com.syvovik.huiban.teacher.util.AppUtils;
import com.syvovik.huiban.teacher.util.CommonProgressDialog;
import com.syvovik.huiban.teacher.util.FileUtils;
import com.syvovik.huiban.teacher.util.OnCheckUpdateListener;
import com.syvovik.huiban.teacher.util.UpDataAPk;
import com.syvovik.huiban.teacher.util.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;


public class CheckUpdateModule extends ReactContextBaseJavaModule {
    private Context context;
    private CommonProgressDialog mProgressDialog;
    private static int REQUEST_SUCCESS = 1;
    private static int REQUEST_FAIL = 2;
    private static final int GET_UNKNOWN_APP_SOURCES = 22;
    public static final int REQUEST_CODE_PERMISSION_OPEN_LOCATION = 10015;
    /**
     * Set on each checkUpdate call; the listener passes this same instance on to the dialog
     * builder.
     */
    private UpDataAPk mUpdateManager;
    private static final String TAG = "CheckUpdateModule";
    private static final String NAME = "CheckUpdateModule";

    public CheckUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    public static final int INSTALL_APK_REQUESTCODE = 55;

    @ReactMethod
    public void checkUpdate() {
        // Clears the "HuiJiao/cache" folder under external storage before every update check.
        FileUtils.deleteDirectory(Environment.getExternalStorageDirectory() + "/HuiJiao" + "/cache");
        Log.e(TAG, "checkUpdate: ");
        mUpdateManager = UpDataAPk.getInstance();
        mUpdateManager.checkUpdate(new OnCheckUpdateListener() {
            @Override
            public void onFindNewVersion(String currentVersion, String log, String path, String flag) {
                // When a newer version is found, the manager, version, change log, download path
                // and flag go to the shared Utils dialog builder; onNewest gives JavaScript no
                // feedback.
                Utils.getInstance().buildNewVersionDialog(mUpdateManager, currentVersion, log, path, flag);
            }

            @Override
            public void onNewest() {
            }
        });
    }

    /**
     * @Description: 检查蓝牙权限
     */
    @ReactMethod
    public void checkPermissions() {
        // Runtime permissions exist only from API 23, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.checkPermissionOpen()) {//提示权限
                // The explanatory toast appears only when the system reports that a rationale
                // should be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(PenLibraryInit.getmActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(PenLibraryInit.getmActivity(), "自Android 6.0开始需要打开位置权限才可以搜索到Ble设备", Toast.LENGTH_LONG).show();
                }
                // The request is made on the activity held by PenLibraryInit, so the user's answer
                // goes to that activity's permission-result handler, not back to this module.
                ActivityCompat.requestPermissions(PenLibraryInit.getmActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionUtil.REQUEST_CODE_PERMISSION_LOCATION);
            }
        }
    }

    /**
     * @Description: 获取app版本
     */
    @ReactMethod
    public void getAppVersion(Callback callback) {
        // The version name is returned as a string through the callback.
        String version = AppUtils.getAppVersionName();
        callback.invoke(version);
    }

    /**
     * @Description: 获取手机广播设备ID
     */
    @ReactMethod
    public void getDeviseId(Callback callback) {
        // ANDROID_ID and Build.SERIAL are joined with no separator into one string.
        callback.invoke(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL);
    }

    /**
     * @param urls
     * @Description: 获取图片宽高
     */
    @ReactMethod
    public void getImgWH(String urls) {
        // An empty URL returns without sending any event, so a JavaScript listener waiting for
        // this URL gets no reply.
        if (TextUtils.isEmpty(urls)) {
            return;
        }
        try {
            // A new client is built on each call, with 10-second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(urls)
                    .build();
            // enqueue runs the request on OkHttp's own threads, so this method returns before any
            // event is sent.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "getImgWH:---333= " + e.getMessage());
                    // Covers network errors and timeouts; the error event carries an empty payload
                    // and no url.
                    MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventImageError","");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response != null && response.body() != null) {
                        try {
                            InputStream fis = response.body().byteStream();
                            // The whole body is decoded into a bitmap only to read its size. If
                            // the data is not a decodable image, the next line throws and the
                            // catch below sends EventImageError.
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();

                            if (fis != null) {
                                fis.close();
                            }
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            Log.d(TAG, "onResponse---w==" + w);
                            Log.d(TAG, "onResponse---h==" + h);
                            WritableMap map = Arguments.createMap();
                            // Dimensions are sent as doubles. The request url is echoed so a
                            // listener can tell results apart when several requests overlap.
                            map.putDouble("width", w);
                            map.putDouble("height", h);
                            map.putString("url", urls);

                            MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventImageInfo", map);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "getImgWH:---222= " + e.getMessage());
                            // The response is closed on the error path before reporting the
                            // failure.
                            response.close();
                            MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventImageError","");
                        }
                    } else {
                        Log.e(TAG, "getImgWH:---4444= " );
                        MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventImageError","");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getImgWH:---111= " + e.getMessage());
            // Catches failures raised while building the request, such as a malformed URL rejected
            // by Request.Builder.
            MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventImageError","");
        }
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }
}
