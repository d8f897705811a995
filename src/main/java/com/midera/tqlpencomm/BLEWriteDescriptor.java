/*
 * Enables notifications for a characteristic in two steps: first locally with
 * setCharacteristicNotification, then by writing ENABLE_NOTIFICATION_VALUE to the given
 * descriptor. A false return means no write was started, so no descriptor callback will follow.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.UUID;

/**
 * Turns on notifications of one characteristic of the pen: locally, and by writing its
 * client configuration descriptor.
 */
public class BLEWriteDescriptor {
    /**
     * Returns whether the descriptor write started; its result comes back through the
     * connection's BLEGattCallback.
     */
    public boolean writeDescriptor(BluetoothGatt gatt, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        // The local registration must succeed first; if it fails, no descriptor write is
        // attempted.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // The descriptor is looked up on the characteristic; a missing descriptor returns false,
        // even though notifications are already enabled locally.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor == null) {
            return false;
        }
        // On API 33 and later the value is passed with the call, and only
        // BluetoothStatusCodes.SUCCESS counts as started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        }
        // Before API 33 the value is first stored in the descriptor, then written.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
