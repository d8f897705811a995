/*
 * Declares a single callback, onPenNotice, that receives a PenNotice object.
 */
package com.syvovik.huiban.penlibrary.util;

import com.syvovik.huiban.penlibrary.data.PenNotice;

public interface OnNoticeListener {

    void onPenNotice(PenNotice penNotice);

}
