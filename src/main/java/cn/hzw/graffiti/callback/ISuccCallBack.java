package cn.hzw.graffiti.callback;

import android.app.Activity;

/**
 * Receives the path of the saved image along with the activity it concerns.
 */
public interface ISuccCallBack {
    void success(String imagePath, Activity activity);
}
