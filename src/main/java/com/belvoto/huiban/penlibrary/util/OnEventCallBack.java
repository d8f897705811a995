/*
 * Callback that receives each ReactEventBean that DrawUtil sends through getOnEventCallBack for
 * paper lookup and commit outcomes.
 */
package com.belvoto.huiban.penlibrary.util;

import com.belvoto.huiban.penlibrary.data.ReactEventBean;

public interface OnEventCallBack {
    void sendEvent(ReactEventBean bean);

}
