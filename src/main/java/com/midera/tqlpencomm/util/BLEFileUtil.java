/*
 * Static file helpers: create a directory, append a line to a text file, and read a file into a
 * list of lines. Appending logs its IOException and returns, while reading throws its IOException
 * to the caller.
 */
package com.midera.tqlpencomm.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Files of the pen SDK: data logs and test data under the TQL folder.
 */
public class BLEFileUtil {
    public static Context mContext;

    /**
     * Creates the directory and any missing parents; the result of mkdirs is not checked.
     */
    public static void makeRootDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Appends one line to dir/fileName, creating the folder if needed.
     */
    public static void writeTxtToFile(String line, String dir, String fileName) {
        // The directory is created first so that FileWriter can create the file inside it.
        makeRootDirectory(dir);
        // The true flag appends; each call adds one line ending in CRLF, and an IOException is
        // logged rather than thrown.
        try (FileWriter writer = new FileWriter(new File(dir, fileName), true)) {
            writer.write(line + "\r\n");
        } catch (IOException e) {
            Log.e("BLEFileUtil", "writeTxtToFile: " + e.getMessage());
        }
    }

    /**
     * Returns the lines without their terminators, in file order; an empty file gives an empty
     * list.
     */
    public static List<String> readFileToList(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        // FileReader uses the platform's default charset, and try-with-resources closes the reader
        // even when reading fails.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
