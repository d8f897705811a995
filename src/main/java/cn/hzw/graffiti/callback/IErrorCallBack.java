/*
 * Receives an error message together with the activity it concerns.
 */
package cn.hzw.graffiti.callback;

import android.app.Activity;

public interface IErrorCallBack {
    void error(String message, Activity activity);
}
