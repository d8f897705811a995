/*
 * Declares callbacks for a pen's connection lifecycle (connecting, success, failure with an int
 * code, disconnect), Bluetooth scan progress and results, battery and serial number reports, and
 * refreshes of stored record data.
 */
package com.syvovik.huiban.penlibrary.util;

import android.bluetooth.BluetoothDevice;

import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;

import java.util.List;

/**
 * 连接状态监听事件
 */
public interface OnPenListener {
    void onAllRecordRefresh();//数据库信息变化

    void onBookRefresh(RecordBookData recordBookData);//该书籍信息更新

    void onConnectFail(int i);//连接失败

    void onConnectSuccess();//连接成功

    void onConnecting();//连接中

    void onDisconncet();//断开连接

    void onGetPenBattery(String battery);//电池电量

    void onGetPenSn(String sn);//获取笔Sn

    void onScanFinished(List<BluetoothDevice> list);//扫描结束

    void onScaning(BluetoothDevice b);//扫描中
}
