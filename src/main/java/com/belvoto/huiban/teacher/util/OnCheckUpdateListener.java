package com.belvoto.huiban.teacher.util;

public interface OnCheckUpdateListener {

    void onFindNewVersion(String version, String chagelog, String apkUrl);

    void onNewest();

}
