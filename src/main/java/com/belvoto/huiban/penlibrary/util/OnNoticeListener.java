/*
 * Callback that takes one PenNotice, the object DrawUtil builds for each commit success or failure
 * message.
 */
package com.belvoto.huiban.penlibrary.util;

import com.belvoto.huiban.penlibrary.data.PenNotice;

public interface OnNoticeListener {
    void onPenNotice(PenNotice penNotice);
}
