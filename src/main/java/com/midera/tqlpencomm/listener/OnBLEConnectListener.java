/*
 * Connection events from BLEGattCallback: success, a normal disconnect, or a request to reconnect
 * after a failure status, plus service discovery.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;

import com.midera.tqlpencomm.BLEException;

/**
 * The GATT connection lifecycle as BLEGattCallback reports it.
 */
public interface OnBLEConnectListener {
    void onConnectSuccess(BluetoothGatt gatt, int status, int newState);

    /**
     * BLEGattCallback never calls this method.
     */
    void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onDisConnected(BluetoothGatt gatt, int status, int newState);

    void onReConnect(BluetoothGatt gatt, int status);
}
