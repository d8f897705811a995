/*
 * Turns a list of picked photo paths into JPEG copies in the cache's photo folder. The work runs
 * on a background thread. onStart, one onProgress per photo and onComplete with the paths made are
 * all posted to the main thread. disPosePicture names each output file and counts progress, while
 * dispose sizes and writes a single photo. A photo whose work throws IOException is left out of
 * the final list but still counts toward progress, so onComplete can get fewer paths than the
 * count given to onStart.
 */
package com.syvovik.huiban.teacher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares picked photos for upload: each becomes a new JPEG of at most MAX_SIDE pixels a side in
 * the app's cache, so the upload may delete it while the user's photo stays.
 */
public class PhotoDisposeUtil {

    private static final String TAG = "PhotoDisposeUtil";
    /**
     * Longest side allowed after sampling; the sample size only grows in powers of two, so a large
     * photo can end up anywhere from about half of this up to this.
     */
    private static final int MAX_SIDE = 1920;
    private static final int QUALITY = 80;

    public interface OnPhotoDisposeListener {
        void onStart(int count);

        void onProgress(int value);

        void onComplete(List<String> paths);
    }

    /**
     * Works on a thread of its own and tells the listener on the main thread; a photo that can't be
     * decoded is copied as it is.
     */
    public static void disPosePicture(final ArrayList<String> images, final OnPhotoDisposeListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Posted before the thread starts, so on the main looper it comes ahead of the progress
        // and completion messages, which later go through the same handler.
        main.post(() -> listener.onStart(images.size()));
        new Thread(() -> {
            File dir = new File(AppUtils.getContext().getCacheDir(), "photo");
            dir.mkdirs();
            final List<String> paths = new ArrayList<>();
            for (int i = 0; i < images.size(); i++) {
                // Within one call the index keeps names apart even when two photos get the same
                // millisecond stamp.
                File out = new File(dir, System.currentTimeMillis() + "_" + i + ".jpg");
                try {
                    dispose(images.get(i), out);
                    paths.add(out.getAbsolutePath());
                } catch (IOException e) {
                    // Removes a partly written file so the cache keeps no broken output for this
                    // photo.
                    out.delete();
                    Log.e(TAG, "disPosePicture: " + images.get(i) + " " + e.getMessage());
                }
                // Copied to a final local because the lambda cannot capture the changing loop
                // index.
                final int done = i + 1;
                main.post(() -> listener.onProgress(done));
            }
            main.post(() -> listener.onComplete(paths));
        }).start();
    }

    private static void dispose(String path, File out) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and decodes no
        // pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For a 4000x3000 photo: 4000/1 = 4000 and 4000/2 = 2000 are above 1920, but 4000/4 = 1000
        // is not, so sample is 4 and about 1000x750 is decoded. If the bounds could not be read,
        // the sizes are -1 and the loop does not run.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The output stream is opened before the bitmap is checked, so a photo that fails to
        // decode still gets a file in the cache.
        try (OutputStream stream = new FileOutputStream(out)) {
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
                bitmap.recycle();
                return;
            }
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    stream.write(buffer, 0, n);
                }
            }
        }
    }
}
