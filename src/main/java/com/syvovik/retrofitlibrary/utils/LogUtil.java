package com.syvovik.retrofitlibrary.utils;

import android.util.Log;

public class LogUtil {

    //<--------------------总开关---------------------->
    public static final boolean mTag = false;

    /**
     * Logs only when mTag is true; with it false every call is a no-op.
     */
    public static void e(String tag, String messgae) {
        if (mTag)
            Log.e(tag, messgae);
    }
}
