package com.syvovik.huiban.teacher.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application context and the installed version, for helpers that have no context of their
 * own. MainApplication calls init when it is created.
 */
public class AppUtils {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The installed versionName, or "" when the package can't be read.
     */
    public static String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
