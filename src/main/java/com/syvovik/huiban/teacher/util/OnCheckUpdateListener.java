/*
 * Reports a version check: new release details, or already newest.
 */
package com.syvovik.huiban.teacher.util;

public interface OnCheckUpdateListener {

    void onFindNewVersion(String version, String chagelog, String upgradetype, String apkUrl);

    void onNewest();

}
