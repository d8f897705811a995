/*
 * Stand-in for com.selectpic.library (a private image picker library, not that library): where the
 * camera puts a new photo.
 */
package com.selectpic.library.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /** A new file in DCIM/Camera for the camera to write; the folder is made, the file is not. */
    public static File createCameraFile(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        return new File(dir, name);
    }
}
