/*
 * Saves the pen connection status string to SharedData under the PEN_STATUS key, logging it first,
 * and reads it back from the same key. The three status constants are the intended values, but any
 * string is accepted.
 */
package com.syvovik.huiban.penlibrary.data;

import android.content.Context;
import android.util.Log;

public class PenStatusData {
    public static final String PEN_STATUS = "PEN_STATUS";

    public static final String PEN_CONNECT = "PEN_CONNECT";
    public static final String PEN_DISCONNECT = "PEN_DISCONNECT";
    public static final String PEN_CONNECTING = "PEN_CONNECTING";

    public static void setPenStatus(Context context, String penStatus) {
        Log.e("PenStatusData", "PenStatusData:" + penStatus);
        SharedData.addString(context, PEN_STATUS, penStatus);
    }

    public static String getPenStatus(Context context) {

        return SharedData.readString(context, PEN_STATUS);
    }
}
