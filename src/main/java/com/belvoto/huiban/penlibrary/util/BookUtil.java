/*
 * Static helpers for a pen-writing feature: they build a DrawView sized for a dot type, write
 * stroke trails and bitmaps into a per-book folder, delete files or folder trees, and split saved
 * trail text back into records. saveTrail and saveBitmap both get their folder from
 * getFileSavePath, name files with a random UUID, and return the absolute path or null on an
 * IOException. readData reads a whole file and hands the text to getDotInfoList for splitting.
 */
package com.belvoto.huiban.penlibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.belvoto.huiban.penlibrary.tql.DrawView;
import com.belvoto.huiban.penlibrary.tql.TqlDrawViewUtil;
import com.belvoto.retrofitlibrary.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class BookUtil {
    private final static String TAG = "BookUtil";
    private static final String SD_PATH = "/sdcard/book/";
    private static final String IN_PATH = "/book/";

    /**
     * 获取DrawView
     *
     * @param util
     * @param context
     * @param dotType
     * @return
     */
    public static DrawView getDrawView(TqlDrawViewUtil util, Context context, int dotType) {
        // Index 0 of the returned pair is used as the width and index 1 as the height.
        int[] xyByType = util.getXYByType(dotType);
        int dw = xyByType[0];
        int dh = xyByType[1];
        return new DrawView(context, dw, dh);
    }

    /**
     * 保持轨迹序列到文件中
     * 返回保存路径
     *
     * @param trail
     * @return
     */
    public static String saveTrail(Context context, String trail, String bookId) {

        File file;
        try {
            String fileSavePath = getFileSavePath(context, bookId);
            // Final path is base folder, book id, a UUID and the "__trail.txt" suffix, so repeated
            // saves for one book never overwrite each other.
            file = new File(fileSavePath + generateFileName() + "__trail.txt");
            if (!file.exists()) {
                // Missing parent folders are created before the file, since the per-book folder
                // may not exist yet.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // The text is encoded with the platform default charset.
            fos.write(trail.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * 保存bitmap
     *
     * @param context
     * @param bitmap
     * @param bookid
     * @param filename
     * @return 保存的文件，保存失败时为null
     */
    public static File saveBitmapFile(Context context, Bitmap bitmap, String bookid, String filename) {
        // saveBitmap returns null on failure, and so does this method then.
        String path = saveBitmap(context, bitmap, bookid, filename);
        return path == null ? null : new File(path);
    }

    public static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String bookId, String prefix) {
        File file;
        try {
            String fileSavePath = getFileSavePath(context, bookId);
            // The prefix is appended after "___" so callers can tag the image while the UUID keeps
            // the name unique.
            file = new File(fileSavePath + generateFileName() + "___" + prefix + ".jpg");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 0 is ignored by compress.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }


    /**
     * The returned path always ends with a separator so callers append file names directly; with
     * external storage mounted and bookId "42" it is "/sdcard/book/42/", otherwise the app's
     * internal files folder plus "/book/42/".
     */
    public static String getFileSavePath(Context context, String bookId) {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = SD_PATH;
        } else {
            String filePath = context.getApplicationContext().getFilesDir()
                    .getAbsolutePath();
            path = filePath + IN_PATH;
        }
        return path + bookId + "/";
    }

    /**
     * Returns false for a path that does not exist; otherwise the result reports whether the file
     * or the whole tree was removed.
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtil.e(TAG, "删除文件失败:" + filePath + "不存在！");
            return false;
        } else {
            if (file.isFile()) {
                return deleteSingleFile(filePath);
            } else {
                return deleteDirectory(filePath);
            }
        }
    }

    private static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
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
     * Children are removed depth-first and the loop stops at the first failure, leaving the
     * remaining entries in place; the folder itself is deleted only when every child was removed.
     */
    private static boolean deleteDirectory(String filePath) {
        boolean flag = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            LogUtil.e(TAG, "删除目录失败：" + filePath + "不存在！");
            return false;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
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
        if (dirFile.delete()) {
            LogUtil.e(TAG, "Copy_Delete.deleteDirectory: 删除目录" + filePath + "成功！");
            return true;
        } else {
            LogUtil.e(TAG, "删除目录：" + filePath + "失败！");
            return false;
        }
    }


    /**
     * Returns only 0, 1 or 2: 2 means at least two occurrences, found by the first and last index
     * differing; for "a,b,a" and "a" the indexes are 0 and 4, giving 2.
     */
    public static int countStr(String text, String subStr) {
        int total = 0;
        if (!text.contains(subStr)) {
            return total;
        }
        total = (text.indexOf(subStr) == text.lastIndexOf(subStr)) ? 1 : 2;
        return total;
    }


    public String[] readData(String path) {
        String res = "";
        try {
            FileInputStream fin = new FileInputStream(path);

            // The buffer is sized from available() and filled by a single read; any exception
            // makes the text null, which getDotInfoList turns into a null result.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
            fin.close();
        } catch (Exception e) {
            res = null;
        }
        return getDotInfoList(res);
    }

    public String[] getDotInfoList(String tracejson) {
        // Null or empty text yields null rather than an empty array.
        if (TextUtils.isEmpty(tracejson)) {
            return null;
        }
        if (tracejson.contains("==")) {
            return tracejson.split("==");
        } else {
            // Without "==" separators, one is inserted after every closing brace and the final two
            // characters are dropped to remove the trailing one; "{a}{b}" becomes "{a}=={b}" and
            // splits into "{a}" and "{b}".
            tracejson = tracejson.replaceAll("\\}", "\\}==");
            tracejson = tracejson.substring(0, tracejson.length() - 2);
            return tracejson.split("==");
        }
    }
}
