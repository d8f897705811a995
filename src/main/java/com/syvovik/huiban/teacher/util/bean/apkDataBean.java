package com.syvovik.huiban.teacher.util.bean;

/**
 * APK information of the older version check; only UpDataAPk.parseJson, which reads nothing,
 * names it.
 */
public class apkDataBean {

    public static class DataBean {
    }
}
