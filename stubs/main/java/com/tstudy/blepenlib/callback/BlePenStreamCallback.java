/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib; not the real library): receives what an
 * open pen stream reports: the points written, battery and memory, versions, time and warnings.
 */
package com.tstudy.blepenlib.callback;

import com.tstudy.blepenlib.data.CoordinateInfo;

public interface BlePenStreamCallback {

    void onOpenPenStreamStatus(boolean status, String msg);

    void onCoordDraw(CoordinateInfo info);

    void onRemainBatteryAndMemory(int battery, int memoryPercent, int usedBytes);

    void onVersionAndserialNumber(String hardWareVersion, String firmWareVersion, String btSerialNumber);

    void onCurrentTime(long time);

    void onWarnActiveReport(int warnType);
}
