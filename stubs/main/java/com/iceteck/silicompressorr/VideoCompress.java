/*
 * Stand-in for com.iceteck.silicompressorr.VideoCompress (a video transcoder that needs the
 * device's codecs; not that library): on a thread of its own it writes the destination from the
 * source unchanged, and tells its listener on the main thread of the start, the progress in
 * percent and the success or failure.
 */
package com.iceteck.silicompressorr;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(listener::onStart);
        new Thread(() -> {
            File src = new File(srcPath);
            File dest = new File(destPath);
            dest.getParentFile().mkdirs(); // a device has the folder
            long total = src.length();
            long done = 0;
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    float percent = done * 100f / total;
                    main.post(() -> listener.onProgress(percent));
                }
            } catch (IOException e) {
                dest.delete();
                main.post(listener::onFail);
                return;
            }
            main.post(listener::onSuccess);
        }).start();
    }
}
