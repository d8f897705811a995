/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib; not the real library): a pen found by a
 * scan or named in a connect.
 */
package com.tstudy.blepenlib.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
