/*
 * The outcome of a descriptor write that enables notifications; a failure is a BLEException whose
 * message includes the GATT status.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.midera.tqlpencomm.BLEException;

/**
 * The result of a descriptor write (enabling notifications).
 */
public interface OnBLEWriteDescriptorListener {
    void onWriteDescriptorSuccess(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onWriteDescriptorFailure(BLEException exception);
}
