/*
 * Writes Android log lines through android.util.Log at five levels, each with and without a
 * Throwable, but only while a static switch is on. Each call builds its tag from the calling
 * code's class, method and line, so a message points to where it was logged without the caller
 * passing a tag.
 */
package com.midera.tqlpencomm.util;

import android.text.TextUtils;
import android.util.Log;

/**
 *
 * @Description: 控制台日志打印工具
 */
public class LogUtils {
    /**
     * When this is non-empty, it is put in front of every tag, followed by a colon.
     */
    public static String tagPrefix = "";
    /**
     * Starts false, so nothing is logged until isShowLog(true) is called. The check comes before
     * the tag is built, so a disabled call also skips the stack walk.
     */
    private static boolean isShow = false;

    /**
     * 是否输出日志
     * @param boo
     */
    public static void isShowLog(boolean boo) {
        isShow = boo;
    }

    private static String generateTag() {
        // Index 4 skips the stack-trace call's own frames, this method and the public log method,
        // which reaches the code that called LogUtils. Calling generateTag through one more helper
        // would shift this by a frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        String tag = String.format("%s.%s(L:%d)", callerClazzName, caller.getMethodName(), caller.getLineNumber());
        tag = !TextUtils.isEmpty(tagPrefix) ? tagPrefix + ":" + tag : tag;
        return tag;
    }

    public static void v(String content) {
        if (isShow) {
            String tag = generateTag();
            Log.v(tag, content);
        }
    }

    public static void v(String content, Throwable tr) {
        if (isShow) {
            String tag = generateTag();
            Log.v(tag, content, tr);
        }
    }

    public static void d(String content) {
        if (isShow) {
            String tag = generateTag();
            Log.d(tag, content);
        }
    }

    public static void d(String content, Throwable tr) {
        if (isShow){
            String tag = generateTag();
            Log.d(tag, content, tr);
        }
    }

    public static void i(String content) {
        if (isShow) {
            String tag = generateTag();
            Log.i(tag, content);
        }
    }

    public static void i(String content, Throwable tr) {
        if (isShow){
            String tag = generateTag();
            Log.i(tag, content, tr);
        }
    }

    public static void w(String content) {
        if (isShow) {
            String tag = generateTag();
            Log.w(tag, content);
        }
    }

    public static void w(String content, Throwable tr) {
        if (isShow) {
            String tag = generateTag();
            Log.w(tag, content, tr);
        }
    }

    public static void e(String content) {
        if (isShow) {
            String tag = generateTag();
            Log.e(tag, content);
        }
    }

    public static void e(String content, Throwable tr) {
        if (isShow) {
            String tag = generateTag();
            Log.e(tag, content, tr);
        }
    }
}
