/*
 * Static helpers that read int and long values from, and write int values to, the app's private
 * SharedPreferences file, looked up by name on each call. putInt saves with apply, so the write
 * finishes in the background and reports no error to the caller.
 */
package com.syvovik.huiban.teacher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SpUtils {

    private static final String NAME = "huiban_teacher";

    private static SharedPreferences sp() {
        return AppUtils.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
