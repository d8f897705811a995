/*
 * Turns lists of pen dot records into JSON text and writes them to files, either under a fixed
 * external-storage folder when storage is mounted or under the app's internal files directory
 * otherwise. There are two write paths. In the append path, setDotInfo or setDotInfo_V7 builds the
 * text, and saveDot first has creatDirectory write a one-time header for a new file, then appends.
 * In the overwrite path, saveTSDTrailAll builds a JSON array and saveTrail replaces a .json file,
 * returning its absolute path. The synchronized methods share the class lock, so their appends do
 * not interleave; saveTrail takes no lock.
 */
package com.syvovik.huiban.penlibrary.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotBean;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * 点阵坐标帮助类
 */

public class TestUtils {

    /**
     * Base folder used by getFileSavePath and saveTrail when external storage is mounted.
     */
    private static final String SD_PATH = "/sdcard/book/";
    /**
     * Suffix appended to the internal files directory when external storage is not mounted; both
     * path getters use it.
     */
    private static final String IN_PATH = "/book/";
    private static final String TAG = "TestUtils";

    /**
     * Writes each point as a JSON object back to back with no separator, appends them to
     * base/userId/stuId/workId/stuId_workId.txt, then stores that path on data and saves data
     * through the DB manager.
     */
    @Deprecated
    public static BookData setDotInfo(Context context, List<TstudyDotInfo> list, BookData data) {
        StringBuilder builder = new StringBuilder();
        DotBean dotBean = new DotBean();
        for (TstudyDotInfo dotInfo : list) {
            if (dotInfo instanceof TstudyDotInfo) {
                dotBean.setbP(dotInfo.bookPage);
                dotBean.setFc(dotInfo.nForce);
                dotBean.setnX(dotInfo.nX);
                dotBean.setnY(dotInfo.nY);
                dotBean.setSt(dotInfo.state);
                dotBean.setTm(dotInfo.time);
            }
            builder.append(PenLibraryInit.getGson().toJson(dotBean));
        }
        String dotinfo = builder.toString();
        String path = TestUtils.getFileSavePath(context) + Constant.userId + "/"
                + data.getStuId() + "/"
                + data.getWorkId() + "/";
        String file_name = data.getStuId() + "_" + data.getWorkId()
                + ".txt";

        TestUtils.saveDot(data.getPenSourceName(), dotinfo, path, file_name);
        data.setDotInfo(path + file_name);
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(data);
        return data;
    }

    /**
     * Base folder for getFileSavePath_V7 when external storage is mounted.
     */
    private static final String NEW_SD_PATH = "/sdcard/huijiao/";

    /**
     * Same text building as setDotInfo, but it takes workId as a parameter. The folder stops at
     * the student id (base/userId/stuId/) and no database record is touched.
     */
    public static synchronized void setDotInfo_V7(Context context, List<TstudyDotInfo> list, NewTsdBookData data, String workId) {
        StringBuilder builder = new StringBuilder();
        // One DotBean is reused for every point; it is serialized right after being filled, so
        // earlier output is not affected.
        DotBean dotBean = new DotBean();
        for (TstudyDotInfo dotInfo : list) {
            if (dotInfo instanceof TstudyDotInfo) {
                dotBean.setbP(dotInfo.bookPage);
                dotBean.setFc(dotInfo.nForce);
                dotBean.setnX(dotInfo.nX);
                dotBean.setnY(dotInfo.nY);
                dotBean.setSt(dotInfo.state);
                dotBean.setTm(dotInfo.time);
            }
            builder.append(PenLibraryInit.getGson().toJson(dotBean));
        }
        String dotinfo = builder.toString();
        String path = TestUtils.getFileSavePath_V7(context) + Constant.userId + File.separator
                + data.getStuId() + File.separator;


        String file_name = data.getStuId() + "_" + workId
                + ".txt";

        TestUtils.saveDot(data.getPenSourceName(), dotinfo, path, file_name);
    }

    /**
     * 创建文件及保存笔迹
     *
     * @param penSourceName 笔的名称
     * @param dotInfo       坐标数据
     * @param path          路径
     * @param file_name     文件名称
     */
    public static synchronized void saveDot(String penSourceName, String dotInfo, String path, String file_name) {
        // Runs before the write so that a file that is new gets its header line first.
        creatDirectory(penSourceName, path, file_name);
        Log.e(TAG, "saveDot:------------------ ");
        BufferedWriter w = null;
        try {
            // Append mode: repeated calls for the same student and work keep adding to one file.
            // With pen "P", the file reads newline, "P_", then every JSON object in call order.
            w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path + file_name, true)));
            w.write(dotInfo);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //拼接文件路径
    public static String getFileSavePath_V7(Context context) {
        String file_path;
        // Storage state is read on every call, so the base folder can differ between calls if the
        // state changes.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            file_path = NEW_SD_PATH;
        } else {
            file_path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
        }
        return file_path;
    }

    public static String getFileSavePath(Context context) {
        String file_path;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            file_path = SD_PATH;
        } else {
            file_path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
        }
        return file_path;
    }

    /**
     * Writes the header only when the target file does not exist yet, whether the folder had to be
     * made or not. Existing files get no second header.
     */
    private static void creatDirectory(String penSourceName, String path, String file_name) {
        File folder = new File(path);
        //如果文件夹不存在
        boolean exists = folder.exists();
        if (!exists) {
            //创建文件夹
            folder.mkdirs();
            // The return value of mkdirs is not checked; if the folder could not be made, the
            // header write fails and prints an IOException.
            writeHeader(penSourceName, path, file_name);
        } else {
            File fileNew = new File(path + file_name);
            if (!fileNew.exists()) {
                writeHeader(penSourceName, path, file_name);
            }
        }
    }

    /**
     * Header is a line break followed by the pen name and an underscore; the dot JSON that saveDot
     * appends next follows it on the same line.
     */
    private static void writeHeader(String penSourceName, String path, String file_name) {

        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path + file_name, true)));
            w.newLine();
            w.write(penSourceName + "_");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one line per call to the fixed file /sdcard/book/tsd_callback.txt. No header is
     * written and there is no internal-storage fallback.
     */
    public static synchronized void saveDot(Context context, String dotInfo) {
        String path = "/sdcard/book/";
        Log.e(TAG, "saveDot:------------------ ");
        creatDirectory(path);
        // The folder is created before this check. When storage is not mounted, the method shows a
        // toast and writes nothing.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, "请检查SD卡", Toast.LENGTH_SHORT).show();
            return;
        }
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream("/sdcard/book/tsd_callback.txt", true)));
            w.newLine();
            w.write(dotInfo);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void creatDirectory(String path) {
        File folder = new File(path);
        //如果文件夹不存在
        if (!folder.exists()) {
            //创建文件夹
            folder.mkdirs();
        }
    }

    /**
     * Builds a JSON array of all points, with commas only between elements; an empty list gives
     * "[]". The subfolder is named stuId_workId.
     */
    public static String saveTSDTrailAll(Context context, List<TstudyDotInfo> list, BookData bookData, String fileName) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        DotBean dotBean = new DotBean();
        for (int i = 0; i < list.size(); i++) {
            TstudyDotInfo dotInfo = list.get(i);
            dotBean.setbP(dotInfo.bookPage);
            dotBean.setFc(dotInfo.nForce);
            dotBean.setnX(dotInfo.nX);
            dotBean.setnY(dotInfo.nY);
            dotBean.setSt(dotInfo.state);
            dotBean.setTm(dotInfo.time);
            builder.append(PenLibraryInit.getGson().toJson(dotBean));
            if (i < list.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");
        String dotinfo = builder.toString();
        String path = bookData.getStuId() + "_" + bookData.getWorkId();

        // Returns the absolute file path, or null if writing failed.
        return TestUtils.saveTrail(context, dotinfo, path, fileName);
    }

    /**
     * 保存json
     *
     * @param dotinfo  json串
     * @param path     保存路径
     * @param fileName 文件名称
     */
    public static String saveTrail(Context context, String dotinfo, String path, String fileName) {
        // Result already ends with "/", so for stuId 5, workId 9 and fileName "a" on mounted
        // storage the file is /sdcard/book/5_9//a_.json.
        String sdCardPath = getFileSavePath(context, path);
        FileOutputStream fos = null;
        File file;
        try {
            file = new File(sdCardPath + "/" + fileName + "_.json");
            // Parent folders and the file are created only when the file is missing.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // No append flag: an existing file is truncated and fully replaced by dotinfo, encoded
            // with the platform default charset.
            fos = new FileOutputStream(file);
            try {
                fos.write(dotinfo.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Same storage choice as getFileSavePath(Context), with path and a trailing "/" added.
     */
    public static String getFileSavePath(Context context, String path) {
        String file_path;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            file_path = SD_PATH;
        } else {
            file_path = context.getApplicationContext().getFilesDir().getAbsolutePath() + IN_PATH;
        }
        return file_path + path + "/";
    }

}
