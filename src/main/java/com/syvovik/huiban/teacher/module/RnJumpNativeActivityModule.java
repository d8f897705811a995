/*
 * Lets JavaScript open native screens for picking or taking photos. openPhoto launches the image
 * selector with a count limit. openCamera starts the system camera, which writes into a file whose
 * path is stored in MainApplication. checkCameraPermission either reports the permission to
 * JavaScript or asks the user for it. All three use the activity held by PenLibraryInit, and they
 * report back as events through MainApplication.sendEvent.
 */
package com.syvovik.huiban.teacher.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.teacher.MainActivity;
import com.syvovik.huiban.teacher.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.selectpic.library.IBack;
import com.selectpic.library.myview.MyImageSelectorActivity;
import com.selectpic.library.utils.FileUtils;

import java.io.File;

public class RnJumpNativeActivityModule extends ReactContextBaseJavaModule {

    private static final String TAG = "RnJumpNativeActivity";

    public RnJumpNativeActivityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RnJumpNativeActivityModule";
    }

    //定义返回监听器
    private IBack iBack = new IBack() {
        @Override
        public void exit() {
            MainApplication.sendEvent("Event_CameraOrPhoto_Destroy","");
        }
    };

    @ReactMethod
    public void openPhoto(int maxCount) {
        Log.e(TAG, "openPhoto:=============== " + maxCount);
        // Zero means "use the default": openPhoto(0) allows 6 images, openPhoto(3) allows 3, and
        // negative values pass through unchanged.
        if (maxCount == 0) maxCount = 6;
        Log.e(TAG, "openPhoto:---111 ===" + maxCount);
        Log.e(TAG, "openPhoto:---222 ");

        //打开图片选择页
        MyImageSelectorActivity.start(PenLibraryInit.getmActivity(), maxCount, 1, false, false, false, iBack);
    }

    @ReactMethod
    public void openCamera() {
        Log.e(TAG, "openCamera:---111 ");
        Log.e(TAG, "openCamera:---222 ");

        //打开相机
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle image capture, nothing is launched and no event is sent.
        if (intent.resolveActivity(PenLibraryInit.getmActivity().getPackageManager()) != null) {
            File cameraFile = FileUtils.createCameraFile(PenLibraryInit.getmActivity());
            // The path is stored in MainApplication before the camera starts, because EXTRA_OUTPUT
            // makes the camera write the image into this file rather than return it.
            MainApplication.setCameraPath(cameraFile.getAbsolutePath());

            Uri uri = Uri.fromFile(cameraFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                uri = FileProvider.getUriForFile(PenLibraryInit.getmActivity(), PenLibraryInit.getmActivity().getPackageName() + ".selectpic.library.provider", cameraFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result arrives in that activity's onActivityResult with request code
            // MainActivity.REQUEST_CAMERA.
            PenLibraryInit.getmActivity().startActivityForResult(intent, MainActivity.REQUEST_CAMERA);
        }
    }

    @ReactMethod
    public void checkCameraPermission(){
        Log.e(TAG, "checkCameraPermission: -----");
        //检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only CAMERA is checked; when it is granted, "1" is sent without looking at the
            // storage permissions.
            if (ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // When asking the user, no event is sent here; the answer comes back through the
                // activity's permission result with request code 10015.
                ActivityCompat.requestPermissions(PenLibraryInit.getmActivity(), new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,}, 10015);
            } else {
                MainApplication.sendEvent("Event_Camera_Permission","1");
            }
        }else{
            MainApplication.sendEvent("Event_Camera_Permission","1");
        }
    }
}
