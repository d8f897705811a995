/*
 * Receives the Bluetooth stack's GATT events for one connection and forwards each to whichever
 * listener is set. Each listener is set by its own setter and may be null, in which case its
 * events are dropped. The connected flag is updated on every state change, before any listener
 * runs, so BLEBluetoothGattPool.isConnect gives the current state even when no connect listener is
 * set.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;

/**
 * The GATT callback of one pen connection: passes the Bluetooth stack's events on to the
 * connect, receive, write and descriptor listeners, and keeps whether the link is up.
 */
public class BLEGattCallback extends BluetoothGattCallback {
    /**
     * Any of the four listeners may be null; each handler checks for null before calling.
     */
    private OnBLEConnectListener connectListener;
    private OnBLEReceiveDataListener receiveDataListener;
    private OnBLEWriteDataListener writeDataListener;
    private OnBLEWriteDescriptorListener writeDescriptorListener;
    /**
     * Volatile because the stack writes it on its callback thread while other threads read it
     * through isConnected.
     */
    private volatile boolean connected;

    public void setOnBLEConnectListener(OnBLEConnectListener listener) {
        connectListener = listener;
    }

    public void setOnBLEReceiveDataListener(OnBLEReceiveDataListener listener) {
        receiveDataListener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        writeDataListener = listener;
    }

    public void setOnBLEWriteDescriptorListener(OnBLEWriteDescriptorListener listener) {
        writeDescriptorListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connected with success starts the session; a clean disconnect ends it; any error status
     * asks the listener to reconnect.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // True only when the status is GATT_SUCCESS and the new state is CONNECTED; a connected
        // state reported with any other status counts as not connected.
        connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        if (connectListener == null) {
            return;
        }
        if (connected) {
            connectListener.onConnectSuccess(gatt, status, newState);
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectListener.onDisConnected(gatt, status, newState);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            connectListener.onReConnect(gatt, status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Service discovery is reported through the connect listener, with the status passed on
        // unchanged.
        if (connectListener != null) {
            connectListener.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (receiveDataListener != null) {
            receiveDataListener.onReceiveData(characteristic);
        }
    }

    /**
     * API 33 and later hand the bytes separately; the listener gets a characteristic that holds
     * them.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Builds a characteristic with the same UUID, properties and permissions that holds the
        // new bytes, so the receive listener always reads the value from the characteristic.
        BluetoothGattCharacteristic received = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        received.setValue(value);
        // Passes the copy to the older overload, so both API paths reach the listener through the
        // same code.
        onCharacteristicChanged(gatt, received);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (writeDataListener == null) {
            return;
        }
        // The status is passed on only in the success case; a failure is turned into a
        // BLEException whose message includes the status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeDataListener.onWriteDataSuccess(gatt, characteristic, status);
        } else {
            writeDataListener.onWriteDataFailure(new BLEException("write failed, status=" + status));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (writeDescriptorListener == null) {
            return;
        }
        // Same rule as for a characteristic write: success goes to the success callback, any other
        // status to a BLEException that carries the status.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeDescriptorListener.onWriteDescriptorSuccess(gatt, descriptor, status);
        } else {
            writeDescriptorListener.onWriteDescriptorFailure(new BLEException("descriptor write failed, status=" + status));
        }
    }
}
