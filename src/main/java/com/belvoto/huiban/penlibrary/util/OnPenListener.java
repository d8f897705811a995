/*
 * Callbacks for pen Bluetooth scanning and connection, battery and serial reports, and refreshes
 * of RecordBookData rows such as those refreshRecord keeps.
 */
package com.belvoto.huiban.penlibrary.util;

import android.bluetooth.BluetoothDevice;

import com.belvoto.huiban.penlibrary.db.bean.RecordBookData;

import java.util.List;

public interface OnPenListener {
    void onAllRecordRefresh();

    void onBookRefresh(RecordBookData bookData);

    void onConnecting();

    void onGetPenBattery(String battery);

    void onGetPenSn(String sn);

    void onScaning(BluetoothDevice device);

    void onConnectSuccess();

    void onConnectFail(int errCode);

    void onDisconncet();

    void onScanFinished(List<BluetoothDevice>  deviceList);
}
