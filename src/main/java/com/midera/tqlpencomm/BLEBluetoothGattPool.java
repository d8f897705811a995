/*
 * Maps a pen's MAC address to its BluetoothGatt and its BLEGattCallback, held in two
 * ConcurrentHashMaps that share the same keys. setBluetoothGatt writes both maps and closeGatt
 * removes from both. isConnect reads the connection state from the callback rather than from the
 * gatt.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open GATT connections with their callbacks, by MAC address. Addresses are upper-cased
 * here, so callers may pass either case.
 */
public class BLEBluetoothGattPool {
    /**
     * The keys here are always the result of key(mac), the same as in callbacks.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
    private final Map<String, BLEGattCallback> callbacks = new ConcurrentHashMap<>();

    private static String key(String mac) {
        // A null address becomes the empty-string key, because a ConcurrentHashMap does not accept
        // null keys.
        return mac == null ? "" : mac.toUpperCase();
    }

    public void setBluetoothGatt(String mac, BluetoothGatt gatt, BLEGattCallback callback) {
        gatts.put(key(mac), gatt);
        callbacks.put(key(mac), callback);
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        return gatts.get(key(mac));
    }

    public BLEGattCallback getBluetoothGattCallback(String mac) {
        return callbacks.get(key(mac));
    }

    public boolean isConnect(String mac) {
        BLEGattCallback callback = callbacks.get(key(mac));
        // False when no callback is stored for the address, or when the stored callback reports
        // that the link is down.
        return callback != null && callback.isConnected();
    }

    public void disconnectGatt(String mac) {
        BluetoothGatt gatt = gatts.get(key(mac));
        if (gatt != null) {
            // Only disconnects; both entries stay, so a later closeGatt can still find and close
            // this gatt.
            gatt.disconnect();
        }
    }

    public void closeGatt(String mac) {
        // Removing before closing means a second call finds nothing to close.
        BluetoothGatt gatt = gatts.remove(key(mac));
        callbacks.remove(key(mac));
        if (gatt != null) {
            gatt.close();
        }
    }

    public void clear() {
        // A ConcurrentHashMap keySet may be iterated while entries are removed; keys are already
        // upper-case, so calling key() again does not change them.
        for (String mac : gatts.keySet()) {
            closeGatt(mac);
        }
    }
}
