/*
 * Packs one trail text file into a zip archive with a single entry named <id>_<name>_.txt, written
 * to a UUID-named .zip file. generateFile puts the archive under BookUtil.getFileSavePath for the
 * id/name type, and generateFile_V7 puts it under the fixed zip folder from getFileSavePath_V7.
 * Either way the archive path is returned, and failures are reported only by sending a
 * commit-failure PenNotice through PenLibraryInit. The remaining methods delete a single file or a
 * whole directory tree.
 */
package com.syvovik.huiban.penlibrary.util;

import android.content.Context;
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.R;
import com.syvovik.huiban.penlibrary.data.PenNotice;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZonversionZipUtil {
    private static final String TAG = "FileZonversionZipUtil";


    /**
     * With id 12 and name p3 the entry is named 12_p3_.txt. The archive lands in the zip folder
     * whatever the id and name are.
     */
    public static String generateFile_V7(Context context, String id, String name, String addPath) {
        String path = returnZipFilePath_V7(context,
                id + "/" + name);
        String ll = id + "_" + name + "_.txt";
        FileOutputStream out = null;
        CheckedOutputStream checksum = null;
        ZipOutputStream zipout = null;
        try {
            // If the archive cannot be opened, the notice is sent and the same path is returned as
            // on success.
            out = new FileOutputStream(path);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "generateFile:-------压缩失败 ");
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE,context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败" ));
            return path;
        }
        try {
            checksum = new CheckedOutputStream(out, new CRC32());
            zipout = new ZipOutputStream(new BufferedOutputStream(checksum));
            zipout.setComment("This is the track file compression package");
            BufferedReader br = new BufferedReader(new FileReader(addPath));
            int c = 0;
            ZipEntry entry = new ZipEntry(ll);
            zipout.putNextEntry(entry);
            // The source text is copied one character at a time into the single entry. Closing
            // zipout then finishes the entry and closes the stream chain beneath it.
            while ((c = br.read()) != -1)
                zipout.write(c);
            br.close();
            zipout.close();
        } catch (IOException e) {
            Log.e(TAG, "generateFile:--2222-----压缩失败 ");
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败"));
        }
        return path;
    }

    //new zipPath
    public static String returnZipFilePath_V7(Context context, String add) {
        String savePath = BookUtil.getFileSavePath_V7(context);
        File _file = new File(savePath);
        if (!_file.exists()) {
            _file.mkdirs();
        }
        // mkdirs above makes sure the directory exists, and the UUID name keeps repeated calls
        // from overwriting earlier archives.
        return _file.getAbsolutePath() + "/" + BookUtil.generateFileName() + "__trail.zip";
    }

    /**
     * 生成压缩包
     *
     * @param addPath
     * @return
     */
    public static String generateFile(Context context, String id, String name, String addPath) {
        // Same steps as generateFile_V7 except for the directory. With storage mounted, id 12 and
        // name p3 give /sdcard/book/12/p3/<uuid>__trail.zip.
        String path = returnZipFilePath(context,
                id + "/" + name);
        String ll = id + "_" + name + "_.txt";
        FileOutputStream out = null;
        CheckedOutputStream checksum = null;
        ZipOutputStream zipout = null;
        try {
            out = new FileOutputStream(path);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "generateFile:-------压缩失败 ");
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE,context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败" ));
            return path;
        }
        try {
            checksum = new CheckedOutputStream(out, new CRC32());
            zipout = new ZipOutputStream(new BufferedOutputStream(checksum));
            zipout.setComment("This is a java zipping test file");
            BufferedReader br = new BufferedReader(new FileReader(addPath));
            int c = 0;
            ZipEntry entry = new ZipEntry(ll);
            zipout.putNextEntry(entry);
            while ((c = br.read()) != -1)
                zipout.write(c);
            br.close();
            zipout.close();
        } catch (IOException e) {
            Log.e(TAG, "generateFile:--2222-----压缩失败 ");
            PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_COMMIT_FAILE, context.getString(R.string.pen_commit_error) + ",轨迹文件压缩失败"));
        }
        return path;
    }

    public static String returnZipFilePath(Context context, String add) {
        String savePath = BookUtil.getFileSavePath(context,
                add);
        File _file = new File(savePath);
        if (!_file.exists()) {
            _file.mkdirs();
        }
        return _file.getAbsolutePath() + "/" + BookUtil.generateFileName() + "__trail.zip";
    }

    /**
     * 删除文件
     *
     * @param path
     */
    public static void delete(String path) {
        File file = new File(path);
        // Directories and missing paths are ignored; only a regular file is deleted.
        if (file.isFile() && file.exists()) {
            file.delete();
            Log.e(TAG, "成功删除：" + file.getName() + "-----文件");
        }
    }

    public static void deleteDir(String diri) {
        Log.e(TAG, "开始删除：" + diri + "-----文件");
        File dir = new File(diri);
        deleteDirWihtFile(dir);
    }

    /**
     * Returns silently for null, missing or non-directory input, and deletes children depth first
     * before the directory itself. Unlike BookUtil.deleteDirectory it does not stop when a child
     * fails, so a failed child just leaves its parent directory in place.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }
}
