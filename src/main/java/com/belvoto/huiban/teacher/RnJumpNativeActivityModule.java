/*
 * React Native bridge module that opens native screens for picking photos and taking a picture,
 * and checks the camera permission. Each method works on the activity held by PenLibraryInit, so
 * that activity must be set before JS calls in. Results reach JS as events sent through
 * MainApplication rather than callbacks: a destroy event when the photo picker exits, and a
 * permission event when the camera is already allowed.
 */
package com.belvoto.huiban.teacher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.selectpic.library.IBack;
import com.selectpic.library.myview.MyImageSelectorActivity;
import com.selectpic.library.utils.FileUtils;

import java.io.File;

public class RnJumpNativeActivityModule extends ReactContextBaseJavaModule {

    private final static String TAG = "RnJumpNativeActivity";

    public RnJumpNativeActivityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void openPhoto(int count) {
        // A count of 0 falls back to 6, so openPhoto(0) opens the picker with a limit of 6; every
        // other value is passed through.
        if (count == 0) {
            count = 6;
        }
        Log.e(TAG, "openPhoto:---111 ===" + count);
        Log.e(TAG, "openPhoto:---222 ");
        MyImageSelectorActivity.start(PenLibraryInit.getmActivity(), count, 1, false, false, false, iBack);
    }

    /**
     * Passed to the picker; its exit hook tells JS that the picker screen closed.
     */
    private IBack iBack = new IBack() {
        @Override
        public void exit() {
            MainApplication.sendEvent("Event_CameraOrPhoto_Destroy", "");
        }
    };

    /**
     * 打开相机
     */
    @ReactMethod
    public void openCamera() {
        Log.e(TAG, "openCamera:---111 ");
        Log.e(TAG, "openCamera:---222 ");
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to handle the capture intent, the method ends without opening anything
        // or telling JS.
        if (intentFromCapture.resolveActivity(PenLibraryInit.getmActivity().getPackageManager()) != null) {
            File file = FileUtils.createCameraFile(PenLibraryInit.getmActivity());
            // The path is stored before launch because, with EXTRA_OUTPUT set, the image is
            // written to this file and the result need not carry it.
            MainApplication.setCameraPath(file.getAbsolutePath());
            Uri uri = Uri.fromFile(file);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(PenLibraryInit.getmActivity(),
                        PenLibraryInit.getmActivity().getPackageName() + ".selectpic.library"
                                + ".provider",
                        file);
            }
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The result arrives in that activity's onActivityResult under this request code.
            PenLibraryInit.getmActivity().startActivityForResult(intentFromCapture, 0x43);
        }
    }

    @ReactMethod
    public void checkCameraPermission() {
        Log.e(TAG, "checkCameraPermission: -----");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {//判断版本是否为安卓6及以上
            Log.e(TAG, "checkCameraPermission: -----0000");
            int hasCameraPermission = ContextCompat.checkSelfPermission(PenLibraryInit.getmActivity(),
                    android.Manifest.permission.CAMERA);
            // When permission is missing, the system prompt is shown and no event is sent here;
            // the answer goes to the activity's permission result under code 10015.
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PenLibraryInit.getmActivity(), new String[]{
                        android.Manifest.permission.CAMERA}, 10015);
            } else {
                Log.e(TAG, "checkCameraPermission: -----1111");
                MainApplication.sendEvent("Event_Camera_Permission", "1");
            }
        } else {
            Log.e(TAG, "checkCameraPermission: -----2222");
            MainApplication.sendEvent("Event_Camera_Permission", "1");
        }
    }

    @Override
    public String getName() {
        return "RnJumpNativeActivityModule";
    }
}
