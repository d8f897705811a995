/*
 * Declares a single callback, sendEvent, that receives a ReactEventBean.
 */
package com.syvovik.huiban.penlibrary.util;

import com.syvovik.huiban.penlibrary.data.ReactEventBean;

public interface OnEventCallBack {
    void sendEvent(ReactEventBean reactEventBean);
}
