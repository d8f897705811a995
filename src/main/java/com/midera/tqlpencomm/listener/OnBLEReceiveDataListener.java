package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A notification from the pen; the characteristic holds its UUID and the received bytes.
 */
public interface OnBLEReceiveDataListener {
    void onReceiveData(BluetoothGattCharacteristic characteristic);
}
