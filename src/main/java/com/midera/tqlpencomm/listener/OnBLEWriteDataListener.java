/*
 * The outcome of a characteristic write; failures come from BLEWriteData directly or from
 * BLEGattCallback with the GATT status in the message.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.midera.tqlpencomm.BLEException;

/**
 * The result of a characteristic write.
 */
public interface OnBLEWriteDataListener {
    void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onWriteDataFailure(BLEException exception);
}
