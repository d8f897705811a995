/*
 * Collects file helpers for pen data. It builds storage directories under external storage when
 * that is mounted, or under the app's files directory otherwise, and writes trail text and bitmaps
 * to UUID-named files inside them. It also deletes files and directory trees and splits stroke
 * text into records. getFileSavePath, getFileSavePath_V7 and generateFileName are shared with the
 * zip helpers, which rely on the directory path ending in a slash.
 */
package com.syvovik.huiban.penlibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.syvovik.huiban.penlibrary.tql.DrawView;
import com.syvovik.huiban.penlibrary.tql.TqlDrawViewUtil;
import com.syvovik.retrofitlibrary.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;


public class BookUtil {

    /**
     * When storage is mounted, SD_PATH serves getFileSavePath and NEW_SD_PATH serves
     * getFileSavePath_V7; otherwise both fall back to IN_PATH under the app's files directory.
     */
    private static final String SD_PATH = "/sdcard/book/";
    private static final String NEW_SD_PATH = "/sdcard/huijiao/";
    private static final String IN_PATH = "/book/";
    private static final String TAG = "BookUtil";


    /**
     * 获取draw view
     *
     * @param drawViewUtil
     * @param context
     * @param bookType
     * @return
     */
    public static DrawView getDrawView(TqlDrawViewUtil drawViewUtil, Context context, int bookType) {
        // getXYByType returns the page width at index 0 and the height at index 1 for the book
        // type.
        int wh[] = drawViewUtil.getXYByType(bookType);
        int wi = wh[0];
        int he = wh[1];
        return new DrawView(context, wi, he);
    }

    /**
     * 保存书本轨迹文件
     *
     * @param trail
     * @param typename
     * @return
     */
    public static String saveTrail(Context context, String trail, String typename) {
        // Writes the trail to <dir>/<uuid>__trail.txt and returns its absolute path, or null on
        // any IOException. For type math with storage mounted, that is
        // /sdcard/book/math/<uuid>__trail.txt.
        String path = getFileSavePath(context, typename);
        File _file;
        FileOutputStream output;
        try {
            _file = new File(path + generateFileName() + "__trail.txt");
            if (!_file.exists()) {
                // Missing parent directories are created first, because createNewFile does not
                // create them.
                _file.getParentFile().mkdirs();
                _file.createNewFile();
            }
            output = new FileOutputStream(_file);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                output.write(trail.getBytes());
                output.flush();
            } finally {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return _file.getAbsolutePath();
    }

    /**
     * 保存书本
     *
     * @param context
     * @param name
     * @return
     */
    public static File saveBitmapFile(Context context, Bitmap bitmap,
                                      String name, String add) {
        return new File(
                saveBitmap(context, bitmap, name, add
                ));
    }

    /**
     * 生成文件名
     *
     * @return
     */
    public static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    /**
     * 保存文件到手机里
     *
     * @return
     */
    public static String saveBitmap(Context context, Bitmap bitmap,
                                    String name, String add) {
        String path = getFileSavePath(context, name);
        File _file;
        FileOutputStream output;
        try {
            _file = new File(path + generateFileName() + "___" + add + ".jpg");
            if (!_file.exists()) {
                _file.getParentFile().mkdirs();
                _file.createNewFile();
            }
            output = new FileOutputStream(_file);
            // PNG is lossless, so the quality argument 0 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return _file.getAbsolutePath();
    }

    /**
     * 获取文件存放路径
     *
     * @param type
     * @return
     */
    public static String getFileSavePath(Context context, String type) {
        String path;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = SD_PATH;
        } else {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + IN_PATH;
        }
        // The trailing slash lets callers append a file name directly.
        path = path + type + "/";
        return path;
    }

    /*获取一个新的地址*/

    public static String getFileSavePath_V7(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            path = NEW_SD_PATH;
        } else {
            path = context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + IN_PATH;
        }
        // Unlike getFileSavePath, the subfolder here is the fixed name zip.
        path = path + "zip"+ File.separator;
        return path;
    }

    // ==========================拷贝文件关联部分（删除文件或删除文件夹）===========================

    /**
     * 删除文件或文件夹
     *
     * @param filePath 要删除的文件或文件夹 的filePath
     * @return -----删除成功为true
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtil.e(TAG, "删除文件失败:" + filePath + "不存在！");
            return false;
        } else {

            // Files and directories are routed to their own helpers. A missing path returns false
            // without deleting anything.
            if (file.isFile())
                return deleteSingleFile(filePath);
            else
                return deleteDirectory(filePath);
        }

    }

    /*
     * 删除单个文件
     *
     * @param filePath 被删除文件的filePath
     *
     * @return 单个文件删除成功返回true, 失败返回false
     */
    private static boolean deleteSingleFile(String filePath) {
        // Existence is checked again because deleteDirectory also calls this for each child file.
        File file = new File(filePath);
        // 如果filePath所指向的文件存在，并且是文件则删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                LogUtil.e(TAG, "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                        + "成功！");
                return true;
            } else {
                LogUtil.e(TAG, "删除单个文件" + filePath + "失败！");
                return false;
            }
        } else {
            LogUtil.e(TAG, "删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * 删除目录及目录下的文件
     *
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true, 失败返回false
     */
    private static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果filePath不存在，或者出现的不是目录，删除失败
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            LogUtil.e(TAG, "删除目录失败：" + filePath + "不存在！");
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // The loop stops at the first child that cannot be deleted, leaving the remaining children
        // and this directory in place. Entries that are neither file nor directory are skipped.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag) {
            LogUtil.e(TAG, "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete()) {
            LogUtil.e(TAG, "Copy_Delete.deleteDirectory: 删除目录" + filePath
                    + "成功！");
            return true;
        } else {
            LogUtil.e(TAG, "删除目录：" + filePath + "失败！");
            return false;
        }
    }


    /**
     * Returns 0 when str is absent, 1 when it occurs once and 2 for two or more occurrences, so
     * this is not an exact count. For "a==b==c" and "==", indexOf is 1 and lastIndexOf is 4,
     * giving 2.
     */
    public static int countStr(String baseString, String str) {
        if (!baseString.contains(str)) {
            return 0;
        } else if (
                baseString.indexOf(str) ==
                        baseString.lastIndexOf(str)) {
            return 1;
        }
        return 2;
    }


    // ============================获取数据===============================

    //读取 编号.txt中的笔划信息，并且返回读取出来的数据信息
    public String[] readData(String rcPath) {
        // Reads the whole file in one read sized by available(), decodes it with the default
        // charset and splits it with getDotInfoList. Any exception, including a missing file,
        // yields null.
        String[] info = null;
        try {
            FileInputStream is = new FileInputStream(rcPath);
            byte[] bb = new byte[is.available()];
            is.read(bb);
            String str = new String(bb);
            is.close();
            info = getDotInfoList(str);
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    //按"=="拆分笔划信息
    public String[] getDotInfoList(String str) {
        // A null or empty string gives null rather than an empty array.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(str);
        String[] hh = null;
        if (stringBuilder.toString().contains("==")) {
            hh = stringBuilder.toString().split("==");
        } else {
            // Without "==" separators, "==" is appended after each closing brace and the final two
            // characters are dropped before splitting. So "{a}{b}" becomes "{a}=={b}" and splits
            // into "{a}" and "{b}".
            String unseqLabel = stringBuilder.toString().replaceAll("\\}", "\\}==");
            unseqLabel = unseqLabel.substring(0, unseqLabel.length() - 2);
            hh = unseqLabel.split("==");
        }
        return hh;
    }
}
