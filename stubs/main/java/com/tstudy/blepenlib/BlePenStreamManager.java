/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib, a device SDK on no registry; not the real
 * library): the entry point to scan for, connect and stream from a pen. The real SDK checks the
 * licence handed to init; this stand-in accepts no licence, so scanning, connecting and opening
 * the pen stream report failure through their callbacks, on the main looper.
 */
package com.tstudy.blepenlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.callback.BleScanCallback;
import com.tstudy.blepenlib.data.BleDevice;
import com.tstudy.blepenlib.exception.BleException;

import java.util.ArrayList;

public class BlePenStreamManager {
    /** Code of the failures this stand-in reports. */
    public static final int CODE_NO_LICENCE = 101;
    public static final String NO_LICENCE = "licence not accepted";

    private static final BlePenStreamManager INSTANCE = new BlePenStreamManager();

    private BlePenStreamManager() {
    }

    public static BlePenStreamManager getInstance() {
        return INSTANCE;
    }

    public BlePenStreamManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Takes the licence and does not read it: no licence is accepted here.
     */
    public boolean init(Context context, byte[] licence) {
        return false;
    }

    public void scan(final BleScanCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(false);
                callback.onScanFinished(new ArrayList<BleDevice>());
            }
        });
    }

    public void cancelScan() {
    }

    public void connect(final String mac, final BleGattCallback callback) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
                BleDevice device = new BleDevice(BluetoothAdapter.checkBluetoothAddress(mac)
                        ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac) : null);
                callback.onConnectFail(device, new BleException(CODE_NO_LICENCE, NO_LICENCE));
            }
        });
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    public void disconnect(String mac) {
    }

    public void openPenStream(BleDevice device, final BlePenStreamCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onOpenPenStreamStatus(false, NO_LICENCE);
            }
        });
    }

    /** No pen is connected, so nothing reports battery, memory or version. */
    public void getPenInfo() {
    }

    public void setStandMode() {
    }
}
