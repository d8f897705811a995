/*
 * Hosts the React Native screen and turns native activity and permission results into events for
 * JavaScript. A recorded video is resolved to a file path and sent with examId and teaWrongId. A
 * camera shot is cropped. Single or multiple image paths go through upLoadImage to
 * PhotoDisposeUtil and then to upData, which posts each file through PenRequest and reports the
 * server path. onCreate hands this activity to the Utils and PenLibraryInit singletons; startCrop
 * reads it back from PenLibraryInit, and the video branches read the map held by Utils.
 */
package com.syvovik.huiban.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.PenRequest;
import com.syvovik.huiban.penlibrary.util.PermissionUtil;
import com.syvovik.huiban.teacher.module.CheckUpdateModule;
import com.syvovik.huiban.teacher.util.PhotoDisposeUtil;
import com.syvovik.huiban.teacher.util.Utils;
import com.syvovik.retrofitlibrary.UrlManage;
import com.syvovik.retrofitlibrary.bean.ImageUploadResult;
import com.syvovik.retrofitlibrary.internet.RetrofitService;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.selectpic.library.view.ImageCropActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends ReactActivity {

  /**
   * Request code for the system video recorder started from onRequestPermissionsResult;
   * onActivityResult matches it to read the recorded file's path.
   */
  public static final int VIDEO_CAPTURE = 100213;
  /**
   * Request code for location, Bluetooth and storage permission results; onActivityResult ignores
   * results carrying it, and onRequestPermissionsResult only logs denials for it.
   */
  public static final int REQUEST_CODE_PERMISSION_LOCATION = 10012;
  /**
   * Request code for a camera shot; its result triggers a media scan of
   * MainApplication.getCameraPath() and a crop of that same file.
   */
  public static final int REQUEST_CAMERA = 67;
  private static final String TAG = "MainActivity";

  private Uri fileVUri;
  private File tempFile;
  private String startPath = UrlManage.PREVIEW_URL;
  /**
   * Holds the path from the most recent request-69 result and is overwritten by each one.
   */
  String imagePath = UrlManage.PREVIEW_URL;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Utils gets this activity before super.onCreate, so the instance is already set while
    // ReactActivity's own onCreate runs.
    Utils.getInstance().setmActivity(this);
    super.onCreate(savedInstanceState);
    // File name is the external cache directory plus the current time in milliseconds, giving a
    // path that ends in /<millis>.mp4.
    tempFile = new File(getExternalCacheDir() + "/"  + System.currentTimeMillis() + ".mp4");
    // PenLibraryInit keeps this activity; startCrop reads it back through getmActivity.
    PenLibraryInit.getInstance().setmActivity(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // Only RESULT_OK results are handled, so a cancelled recorder or picker does nothing here.
    // Results for the Bluetooth-enable and location-permission codes are skipped entirely.
    if (resultCode==RESULT_OK && requestCode != PermissionUtil.REQUEST_OPEN_BT_CODE && requestCode != REQUEST_CODE_PERMISSION_LOCATION){
      // On return from the GPS settings request, JavaScript gets EventConnectFail with code 1005
      // if Bluetooth and location are not both on.
      if (requestCode == PermissionUtil.REQUEST_CODE_OPEN_GPS){
        if(PermissionUtil.checkBlueAndGps()) { //蓝牙和定位权限是否打开

        }else {
          MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");
        }
      }else if (requestCode == PermissionUtil.REQUEST_OPEN_BT_CODE){
        if(PermissionUtil.checkBlueAndGps()) { //蓝牙和定位权限是否打开

        }else {
          if(PermissionUtil.checkBlueAndGps()) {

          }else {
            MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");
          }
        }
      }
      if (requestCode == VIDEO_CAPTURE) {
        Uri uri = data.getData();
        String[] proj = {MediaStore.Video.Media.DATA};
        Cursor actualvideocursor = this.getContentResolver()
                .query(uri, proj, null, null, null);
        // Only the first row is read. The intent data, its URI and the cursor must all be
        // non-null, and the cursor must not be empty, or this branch throws.
        actualvideocursor.moveToFirst();
        String actualvideopath = actualvideocursor.getString(actualvideocursor
                .getColumnIndex(proj[0]));
        actualvideocursor.close();
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(this, uri);
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        ReadableMap map = Utils.getInstance().getMap();
        WritableMap params = Arguments.createMap();
        params.putString("examId",map.getString("examId"));
        params.putString("teaWrongId",map.getString("teaWrongId"));
        params.putString("videoUrl", "file://" + actualvideopath);
        Utils.getInstance().sendEvent("videoRecording", params);
      }else if (requestCode == REQUEST_CAMERA){

        Log.e(TAG, "onActivityResult: ----123456789--");
        // The media-scan broadcast makes the captured photo visible in the gallery; the same file
        // is then cropped with REQUEST_CAMERA passed as the request code.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(MainApplication.getCameraPath()))));  //通知图库更新
        startCrop(MainApplication.getCameraPath(),REQUEST_CAMERA);

      }else if (requestCode == 69){
        // Tells JavaScript to show its upload indicator before any upload starts; upData later
        // sends the matching hidden event for each file.
        MainApplication.sendEvent("Event_Upload_ShowActivity","");
        imagePath = data.getStringExtra("defaultPath");
        // A non-empty defaultPath wins; otherwise outputPath is used. If both are null or empty,
        // nothing is uploaded, but the show event has already been sent.
        if(imagePath==null || "".equals(imagePath)){
          //没有定义初始图片path（defaultPath）时，获取结果存放在outputPath
          imagePath = data.getStringExtra("outputPath");
          Log.e(TAG, "onActivityResult: ----path="+imagePath );
        }else{
          //有定义初始图片path（defaultPath）时，获取结果存放在defaultPath
          Log.e(TAG, "onActivityResult: ----defaultPath="+imagePath );
        }
        if(!TextUtils.isEmpty(imagePath)){
          ArrayList<String> images = new ArrayList<>();
          images.add(imagePath);
          upLoadImage(0,images);
        }
      }else if (requestCode == 66){
        MainApplication.sendEvent("Event_Upload_ShowActivity","");
        // Every path in outputList is uploaded. A null or empty list uploads nothing.
        ArrayList<String> images = (ArrayList<String>) data.getSerializableExtra("outputList");
        if(images!=null&&images.size()>0) {
          for (int i = 0; i < images.size(); i++) {
            Log.e(TAG, "onActivityResult: ---images=" + images.get(i));
          }
          upLoadImage(0,images);
        }

      }

    }
  }


  /**
   * 图片上传
   */
  private void upLoadImage(int i, ArrayList<String> images) {
    // A null or empty list returns before PhotoDisposeUtil is called, so no events are sent.
    if (images == null || images.size() == 0) {
      return;
    }
    // PhotoDisposeUtil processes the images and hands the resulting paths to onComplete; the
    // progress and start callbacks do nothing.
    PhotoDisposeUtil.disPosePicture(images, new PhotoDisposeUtil.OnPhotoDisposeListener() {
     @Override
     public void onComplete(List<String> list) {
       try {
         // With two or more paths, each upload is submitted as a separate task to a cached thread
         // pool so the uploads run in parallel. One path uploads on the thread that calls
         // onComplete. An empty list throws at list.get(0), and that exception is caught and
         // logged below.
         if (list.size()>1){
           ExecutorService service = Executors.newCachedThreadPool();
           for (int i=0;i<list.size(); i++) {
             // The loop index is copied into a final local so the anonymous Runnable can capture
             // it.
             final int finalI = i;
             service.execute(new Runnable() {
               @Override
               public void run() {
                 Log.e(TAG, "run: ---name--"+Thread.currentThread().getName() );
                 upData(list.get(finalI));
               }
             });
           }
         }else {
           upData(list.get(0));
         }
         } catch (Exception e) {
           // Only exceptions thrown while scheduling tasks or during a single-path upload arrive
           // here; exceptions thrown inside pool tasks do not.
           Log.e(TAG, "upLoadImage: "+"ERROR--"+e.getMessage());
         }

      }

      @Override
      public void onProgress(int value) {
      }

      @Override
      public void onStart(int count) {
      }
    });
  }

  /**
   * 上传数据
   */
  private void upData(final String path) {
    Log.e(TAG, "--name--"+"开始");
    File file = new File(path);
    // The hidden event is sent as each upload begins, pairing with the show event sent in
    // onActivityResult.
    MainApplication.sendEvent("Event_Upload_HiddenActivity","");
    // On failure, JavaScript gets Event_Camera_UploadImg_Error with an empty payload. On success,
    // the local file is deleted first, then Event_Camera_UploadImg carries httpPath, the server's
    // full path, and filePath, the local path of the file just deleted.
    PenRequest.getInstanse().commitPicture(file, new RetrofitService.CallPlaintext<ImageUploadResult>(ImageUploadResult.class) {
      @Override
      protected void error(String s) {
        Log.e(TAG, "error: ----"+s );
        MainApplication.sendEvent(MainApplication.getReactApplicationContext(),"Event_Camera_UploadImg_Error","");
      }

      @Override
      protected void result(ImageUploadResult uploadResult) {
        File f = new File(path);
        try {
          // A failed delete is only logged and does not stop the success event.
          if(f.exists()){
            f.delete();
          }
        } catch (Exception e) {
          e.printStackTrace();
          Log.e(TAG, "result: --"+e.getMessage() );
        }

        // The response must contain data, or this line throws inside the callback.
        String fullPath = uploadResult.getData().getFullPath();
        Log.e(TAG, "result: ---"+fullPath);
        WritableMap map = Arguments.createMap();
        map.putString("httpPath",fullPath);
        map.putString("filePath",file.getAbsolutePath());
        MainApplication.sendEvent(MainApplication.getReactApplicationContext(),"Event_Camera_UploadImg",map);
      }
    });
  }

  /**
   * 裁剪图片
   */
  public void startCrop(String path, int requestCode){
    // Uses the activity stored in PenLibraryInit, which onCreate sets to this one, rather than
    // this directly.
    ImageCropActivity.startCrop(PenLibraryInit.getmActivity(),path,requestCode);
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Request code 1 starts recording only when the permission is granted and Utils already
      // holds a map, because the video result reads examId and teaWrongId from that map.
      case 1:
        if (Utils.getInstance().getMap() != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // 权限被用户同意，启动视频录制
          // 通过ACTION_VIDEO_CAPTURE来启动录像,录像的结果我们可以通过 onActivityResult来得到
          // 设置Intent
          Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
          // 设置视频输出质量为High
          intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
          // 设置最大录制时间为3分钟
          intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
          // 启动用于录像的Activity
          startActivityForResult(intent, VIDEO_CAPTURE);

        }
        break;
      // For each permission, a denial is only logged. grantResults is bounds-checked on every
      // entry because it can be shorter than permissions.
      case REQUEST_CODE_PERMISSION_LOCATION:
        for (int i = 0; i < permissions.length; i++) {
          switch (permissions[i]) {
            case Manifest.permission.ACCESS_COARSE_LOCATION://定位功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                Log.e(TAG, "定位功能无权限");
              }
              break;
            case Manifest.permission.BLUETOOTH://蓝牙功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                Log.e(TAG, "蓝牙功能无权限");
              }
              break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE://写权限功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                Log.e(TAG, "写权限功能无权限");

              }
              break;
            case Manifest.permission.READ_EXTERNAL_STORAGE://读权限功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                Log.e(TAG, "读权限功能无权限");
              }
              break;
          }
        }
        break;

      // Under request code 10015, each denied location, Bluetooth or storage permission sends its
      // own EventConnectFail 1005, so several denials send several events. The camera result sends
      // Event_Camera_Permission "1" when granted and "0" when denied.
      case 10015:
        for (int i = 0; i < permissions.length; i++) {
          switch (permissions[i]) {
            case Manifest.permission.ACCESS_COARSE_LOCATION://定位功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");
              }
              break;
            case Manifest.permission.BLUETOOTH://蓝牙功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");
              }
              break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE://写权限功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");

              }
              break;
            case Manifest.permission.READ_EXTERNAL_STORAGE://读权限功能
              if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {

              } else {
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "EventConnectFail", "1005");

              }
              break;
            case Manifest.permission.CAMERA://相机权限
                if (grantResults.length > i &&
                      grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "onRequestPermissionsResult: -----CAMERA--未授权---");
                  MainApplication.sendEvent("Event_Camera_Permission","1");
              } else {
                Log.e(TAG, "相机功能无权限");
                MainApplication.sendEvent("Event_Camera_Permission","0");


              }
              break;
          }
        }
        break;
      // If granted, Utils installs the APK. Otherwise the unknown-app-sources settings screen
      // opens with request code 22, which no branch in onActivityResult matches.
      case CheckUpdateModule.INSTALL_APK_REQUESTCODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Utils.getInstance().installApk();
        } else {
          Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
          startActivityForResult(intent, 22);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 返回融合入口名字, 在AppRegistry.registerComponent方法中使用的一致
   */
  @Override
  protected String getMainComponentName() {
    return "RN_HJ";
  }
}
