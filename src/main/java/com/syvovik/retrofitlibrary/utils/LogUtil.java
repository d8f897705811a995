package com.syvovik.retrofitlibrary.utils;

import android.util.Log;

public class LogUtil {

    //<--------------------总开关---------------------->
    public static final boolean ENABLED = false;

    /**
     * Logs only when ENABLED is true; with it false every call is a no-op.
     */
    public static void e(String tag, String message) {
        if (ENABLED)
            Log.e(tag, message);
    }
}
