package com.syvovik.huiban.teacher.util.download;

import android.net.Uri;

public class DownloadHelper {

    /**
     * The last path segment of the URL, without its query; ".apk" is added when the name lacks it,
     * since the update names its file after the part before ".apk".
     */
    public static String getUrlFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "update";
        }
        if (!name.contains(".apk")) {
            name = name + ".apk";
        }
        return name;
    }
}
