package cn.hzw.graffiti.callback;

import android.app.Activity;

/**
 * Receives a result string along with the activity it concerns.
 */
public interface ISuccCallBack {
    void success(String str, Activity activity);
}
