/*
 * Static file helpers: delete one file, empty a directory recursively, or delete a directory with
 * its contents. delAllFile and deleteDirectory call each other to walk nested folders.
 */
package com.syvovik.huiban.teacher.util;

import java.io.File;

public class FileUtils {


    /**
     * Returns false for a path StringUtils.isEmpty rejects or a file that does not exist, else the
     * result of File.delete.
     */
    public static boolean delFile(String path) {
        if (StringUtils.isEmpty(path))
            return false;
        boolean delResult = false;

        File file = new File(path);
        if (file.exists()) {
            delResult = file.delete();
        }
        return delResult;
    }

    /**
     * 删除文件夹下的所有内容(子文件 + 子目录)
     */
    public static boolean delAllFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        if (!file.isDirectory()) {
            return false;
        }

        String[] tempArray = file.list();
        File temp = null;
        boolean isDeleted = false;
        for (int i = 0, count = tempArray.length; i < count; i++) {
            // Joins names with or without an added separator, so both /a and /a/ give /a/x for a
            // child named x.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempArray[i]);
            } else {
                temp = new File(path + File.separator + tempArray[i]);
            }

            if (temp.isFile()) {
                //直接删除子文件
                temp.delete();
            }

            // After delAllFile empties the sub-folder, deleteDirectory runs delAllFile on it once
            // more, which finds nothing and returns false, then removes the folder.
            if (temp.isDirectory()) {
                //子文件夹的话【递归】删除子文件文件
                delAllFile(path + "/" + tempArray[i]);
                //删除完子文件后,再删除该空文件夹
                deleteDirectory(path + "/" + tempArray[i]);
                //只有删除过子文件夹时才返回true
                isDeleted = true;
            }
        }
        return isDeleted;
    }

    //删除指定文件夹及其下所有文件
    //param folderPath 文件夹完整绝对路径
    public static void deleteDirectory(String folderPath) {
        // Any exception is printed and swallowed, so callers get no sign of failure.
        try {
            //删除完里面所有内容--删除的是文件下所有的内容
            delAllFile(folderPath);
            //删除空文件夹
            File myFilePath = new File(folderPath);
            // The boolean result of delete is dropped; a folder that is not empty stays in place.
            myFilePath.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
