/*
 * Writes a byte command to a characteristic found by service and characteristic UUID strings. The
 * listener is attached to the connection's BLEGattCallback before the write starts. This way the
 * asynchronous result and any immediate failure (no gatt, missing characteristic, write not
 * started) all reach the same listener.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;

import java.util.UUID;

/**
 * Writes a command to a characteristic of the pen. The result comes back through the
 * connection's BLEGattCallback; a write that cannot start is reported as a failure at once.
 */
public class BLEWriteData {
    /**
     * Receives both the failures reported here and, once installed on the callback, the stack's
     * write results.
     */
    private OnBLEWriteDataListener listener;

    public BLEWriteData(OnBLEWriteDataListener listener) {
        this.listener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        this.listener = listener;
    }

    public void writeData(BluetoothGatt gatt, BLEGattCallback callback, String serviceUuid, String characteristicUuid, byte[] data) {
        if (gatt == null) {
            fail("no connection");
            return;
        }
        if (callback != null) {
            // Replaces any write listener already on the callback; with a null callback, only the
            // immediate failures from this class are reported.
            callback.setOnBLEWriteDataListener(listener);
        }
        // UUID.fromString throws IllegalArgumentException for a malformed UUID string; this is not
        // caught here.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        // Covers both a missing service and a missing characteristic.
        if (characteristic == null) {
            fail("characteristic not found: " + characteristicUuid);
            return;
        }
        boolean started;
        // From API 33 the bytes are passed with the call and the result is a status code; only
        // BluetoothStatusCodes.SUCCESS counts as started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            // Before API 33 the bytes must be stored in the characteristic first, and the call
            // returns a boolean.
            characteristic.setValue(data);
            started = gatt.writeCharacteristic(characteristic);
        }
        // A write that never started gets no callback from the stack, so the failure is reported
        // here instead.
        if (!started) {
            fail("write not started");
        }
    }

    private void fail(String message) {
        if (listener != null) {
            listener.onWriteDataFailure(new BLEException(message));
        }
    }
}
