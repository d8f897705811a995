/*
 * Stand-in for the Tstudy pen SDK (com.tstudy.blepenlib; not the real library): receives the
 * progress and result of a scan.
 */
package com.tstudy.blepenlib.callback;

import com.tstudy.blepenlib.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
