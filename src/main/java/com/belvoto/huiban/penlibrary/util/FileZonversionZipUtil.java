/*
 * Zips one trail text file into an archive inside the work's save directory and deletes files by
 * path. generateFile gets the output location from returnZipFilePath and copies the source into a
 * single entry named after the work id. It returns the zip path, or null after sending a failure
 * notice, and DrawUtil.commitTrail depends on that null result.
 */
package com.belvoto.huiban.penlibrary.util;

import android.content.Context;
import android.util.Log;

import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.R;
import com.belvoto.huiban.penlibrary.data.PenNotice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZonversionZipUtil {
    private static final String TAG = "FileZonversionZipUtil";

    /**
     * 将 txt文件压缩成zip文件
     *
     * @param path txt文件的路径
     * @return 压缩后zip文件的路径，压缩失败时为null
     */
    public static String generateFile(Context context, String workId, String path) {
        String temp = returnZipFilePath(context, workId);
        String name = workId + "_" + BookUtil.generateFileName() + ".txt";
        try {
            FileOutputStream fos = null;
            // If opening the output fails, nothing is zipped and null is returned.
            try {
                fos = new FileOutputStream(temp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "generateFile:-------压缩失败 ");
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败"));
                return null;
            }
            CheckedOutputStream csum = new CheckedOutputStream(fos, new CRC32());
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(csum));
            zos.setComment("This is a java zipping test file");
            // A missing source file throws FileNotFoundException, an IOException, so the outer
            // catch sends the notice and returns null.
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
            ZipEntry entry = new ZipEntry(name);
            zos.putNextEntry(entry);
            int i;
            // Copies the file byte by byte, so the entry holds the file's bytes unchanged.
            while ((i = in.read()) != -1)
                zos.write(i);
            in.close();
            zos.close();
        } catch (IOException e) {
            Log.e(TAG, "generateFile:--2222-----压缩失败 ");
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(1, context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败"));
            return null;
        }
        return temp;
    }


    /**
     * Creates the work's directory if it is missing and returns a path ending in "__trail.zip".
     */
    public static String returnZipFilePath(Context context, String workId) {
        String rootPath = BookUtil.getFileSavePath(context, workId);
        File targetFile = new File(rootPath);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        return targetFile.getAbsolutePath() + "/" + BookUtil.generateFileName() + "__trail.zip";
    }


    /**
     * @param sPath 要删除的文件路径
     */
    public static void delete(String sPath) {
        // Only regular files are removed; a missing path or a directory is ignored.
        File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            file.delete();
            Log.e(TAG, "成功删除：" + file.getName() + "-----文件");
        }
    }

}
