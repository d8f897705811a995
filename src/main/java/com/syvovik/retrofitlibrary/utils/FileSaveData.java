/*
 * Stores one RSA public key as text in a fixed file under external storage and reads it back. Both
 * public methods first check that external storage is mounted, showing a short toast and stopping
 * if it is not. Both are synchronized on the class, so a save and a read in the same process never
 * interleave. Saving replaces any previous key, and reading returns the file's lines joined
 * together.
 */
package com.syvovik.retrofitlibrary.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileSaveData {
    /**
     * Computed once, when the class loads, from the external storage root at that moment.
     */
    public static final String GK_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SystemXXJ/";
    public static final String RSA_PATH = GK_BASE_PATH + "publickey";

    /**
     * 创建文件夹
     *
     * @param path
     */
    private static void createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 存储rsa公钥
     *
     * @param context
     * @param content
     */
    public synchronized static void saveRsaPublicKey(Context context, String content) {
        // Runs before the mount check, so the directory is attempted even when the method then
        // returns early.
        createDirectory(GK_BASE_PATH);
        // 判断sd卡是否挂在上
        boolean sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // 未挂载
        if (!sdCardMounted) {
            Toast.makeText(context, "请检查SD卡", Toast.LENGTH_SHORT).show();
            return;
        }
        BufferedWriter writer = null;
        try {
            // The append flag is false, so the file is truncated and only the latest key remains;
            // text uses the platform default charset.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(RSA_PATH, false)));
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取rsa公钥
     *
     * @param context
     * @return
     */
    public synchronized static String readRsaPublicKey(Context context) {
        StringBuilder builder = new StringBuilder();
        // 判断sd卡是否挂在上
        boolean sdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // 未挂载
        if (!sdCardMounted) {
            Toast.makeText(context, "SD卡未就绪", Toast.LENGTH_SHORT).show();
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(RSA_PATH)));
            String line = "";
            // readLine drops line breaks, so a file holding "abc", a newline, then "def" comes
            // back as "abcdef".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file gives null, as unmounted storage does; other read errors fall through
            // and return whatever was read so far.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }
}
