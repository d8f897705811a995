/*
 * Thin static wrappers over android.util.Log at debug, info and error levels; the one-argument i
 * logs under the fixed TQLPen tag.
 */
package com.midera.tqlpencomm.util;

import android.util.Log;

/**
 * Log output of the pen SDK.
 */
public class BLELogUtil {
    private static final String TAG = "TQLPen";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
