package com.syvovik.huiban.teacher.module;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvovik.huiban.teacher.MainApplication;
import com.syvovik.huiban.teacher.util.Utils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.iceteck.silicompressorr.VideoCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckVideoModule  extends ReactContextBaseJavaModule {

    private static final String TAG = "CheckVideoModule";
    private static final String NAME = "CheckVideoModule";
    /**
     * Compressed videos go to the public Downloads folder, whose path is read once when the module
     * is built.
     */
    private String outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    private ReactApplicationContext context;
    /**
     * A single worker thread: getFileData jobs queue and run in the order they were called.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Pairs an errno-style code such as "ENOENT" or "EISDIR" with a readable message.
     */
    class IORejectionException extends Exception {

        private String code;

        public IORejectionException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    public CheckVideoModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @ReactMethod
    public void getFacility(Callback callback) {

        // Screens in the large or xlarge size class count as a pad.
        boolean pad = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        String deviceName = Build.BRAND;
        String model = Build.MODEL;
        Log.e("xinxi", "onCreate: 是否是PAD：" + pad + deviceName + model);

        // True only for a pad whose model string contains "D13"; a null model gives false.
        callback.invoke(pad && model != null && model.indexOf("D13") != -1);
    }

    @ReactMethod
    public void skipVideo(ReadableMap map) {
        // The map goes to the shared Utils instance first, and startVideo is then called on that
        // same instance.
        Utils.getInstance().setMap(context, map);
        Utils.getInstance().startVideo();
    }

    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    private Locale getLocale(){
        Configuration config = context.getResources().getConfiguration();
        // From API 24, the first entry of the locale list is used; earlier versions use the single
        // locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getSystemLocale(config) : getSystemLocaleLegacy(config);
    }

    @ReactMethod
    public void ProcessingVideo(String path, Callback callback) {
        WritableMap map = Arguments.createMap();
        // An empty path answers immediately with code "404".
        if (TextUtils.isEmpty(path)) {
            map.putString("code", "404");
            callback.invoke(map);
            return;
        }
        Log.e(TAG, "ProcessingVideo: " + path);
        if (path.contains("file://")) {
            String[] split = path.split("file://");
            path = split[split.length - 1];
        }
        // The name has a resolution of one second, so two compressions started in the same second
        // get the same destination file.
        String lastName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", getLocale()).format(new Date()) + ".mp4";
        String destPath = outputDir + File.separator + lastName;
        Log.e(TAG, "ProcessingVideo2: " + destPath);
        // Uses low-quality compression. The result comes back once through the callback as "200"
        // with the file's source or "101" on failure; progress arrives as events.
        VideoCompress.compressVideoLow(path, destPath, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "compressProgress", "0");
            }

            @Override
            public void onSuccess() {
                map.putString("code", "200");
                map.putString("source", "file://" + destPath);
                callback.invoke(map);
            }

            @Override
            public void onFail() {
                map.putString("code", "101");
                callback.invoke(map);
            }

            @Override
            public void onProgress(float percent) {
                // Progress is truncated to a whole number, e.g. 42.9 is sent as "42".
                int i = (int) percent;
                Log.i(TAG, String.valueOf(i) + "%");
                MainApplication.sendEvent(MainApplication.getReactApplicationContext(), "compressProgress", String.valueOf(i));
            }
        });
    }

    /**
     * @param path
     * @param callback
     * @Description: 读取文件数据，按2MB分段写入文件并返回各段文件路径
     */
    @ReactMethod
    public void getFileData(String path, Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "getFileByte: ");
                byte[] bytes = null;
                try {
                    // The whole file is read into memory before splitting, so memory use grows
                    // with file size.
                    bytes = getInputStreamBytes(getInputStream(path));
                    int len = bytes.length;
                    Log.e(TAG, "getFileByte: 完成" + len);
                    WritableArray paths = Arguments.createArray();
                    // Each chunk is 2 MiB = 2097152 bytes. For a 5 MiB file (5242880 bytes),
                    // lastChunk = 2, giving chunks of 2, 2 and 1 MiB. When the length is an exact
                    // multiple, the last chunk has 0 bytes.
                    int chunkSize = 2 * 1024 * 1024;
                    int lastChunk = len / chunkSize;
                    for (int i = 0; i <= lastChunk; i++) {
                        int chunkLength = chunkSize;
                        Log.e(TAG, lastChunk + "getFileByte: changdu " + len);
                        if (i == lastChunk) {
                            chunkLength = len - i * chunkSize;
                            Log.e(TAG, "getFileByte: changdu " + len);
                        }
                        int offset = i * chunkSize;
                        Log.e(TAG, "getFileByte: " + i + "\n" + offset + "\n" + chunkLength);
                        // Each chunk is Base64-encoded here and decoded again in writeFile, so
                        // every written file holds that chunk's raw bytes.
                        String base64String = Base64.encodeToString(bytes, offset, chunkLength, Base64.NO_WRAP);
                        String filePath = writeFile(base64String);
                        if (filePath != null) {
                            paths.pushString(filePath);
                        } else {
                            callback.invoke("");
                            // a callback may only be invoked once
                            return;
                        }
                    }
                    // The paths are in chunk order, so joining the files in this order rebuilds
                    // the original bytes.
                    callback.invoke(paths);
                } catch (Exception e) {
                    Log.e(TAG, "getFileByte: 错误" + e.getMessage());
                    e.printStackTrace();
                    // Open errors, including IORejectionException, and read errors all give ""
                    // instead of a path list.
                    callback.invoke("");
                }
            }
        });
    }

    /**
     * Writes the bytes to the external storage root under a millisecond timestamp with ".mp4",
     * whatever the content is. It returns null on any failure. An empty final chunk still produces
     * an empty file.
     */
    public String writeFile(String data) {
        OutputStream outputStream;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".mp4";
            outputStream = getOutputStream(path, false);
            outputStream.write(bytes);
            outputStream.close();
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "wa" mode appends and "w" writes from the start; getFileData's path always uses "w".
     */
    private OutputStream getOutputStream(String filepath, boolean append) throws IORejectionException {
        Uri uri = getFileUri(filepath, false);
        OutputStream stream;
        try {
            stream = context.getContentResolver().openOutputStream(uri, append ? "wa" : "w");
        } catch (FileNotFoundException e) {
            throw new IORejectionException("ENOENT", "ENOENT: no such file or directory, open '" + filepath + "'");
        }
        if (stream == null) {
            throw new IORejectionException("ENOENT", "ENOENT: could not open an output stream for '" + filepath + "'");
        }
        return stream;
    }

    /**
     * Copies the stream in 10 KiB blocks until read returns -1, collecting everything into one
     * array.
     */
    private static byte[] getInputStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 10;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                byteBuffer.write(buffer, 0, len);
                byteBuffer.flush();
            }
            return byteBuffer.toByteArray();
        } finally {
            try {
                byteBuffer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * An open failure and a null stream both become "ENOENT", so callers handle one error shape.
     */
    private InputStream getInputStream(String filepath) throws IORejectionException {
        Uri uri = getFileUri(filepath, false);
        InputStream stream;
        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            throw new IORejectionException("ENOENT", "ENOENT: no such file or directory, open '" + filepath + "'");
        }
        if (stream == null) {
            throw new IORejectionException("ENOENT", "ENOENT: could not open an input stream for '" + filepath + "'");
        }
        return stream;
    }

    private Uri getFileUri(String filepath, boolean isDirectory) throws IORejectionException {
        Uri uri = Uri.parse(filepath);
        if (uri.getScheme() == null) {
            // No prefix, assuming that provided path is absolute path to file
            File file = new File(filepath);
            if (!isDirectory && file.isDirectory()) {
                throw new IORejectionException("EISDIR", "EISDIR: illegal operation on a directory, read '" + filepath + "'");
            }
            uri = Uri.parse("file://" + filepath);
        }
        return uri;
    }
}
