package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.util.BLEByteUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bluetooth LE scan (API 21 and later) that reports only pens. When the timeout has passed the
 * scan stops and the listener gets onScanFailed, which callers take as the end of the scan.
 */
public class BLEScanner {
    public interface OnBLEScanListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BLEException e);
    }

    private int timeout;
    private OnBLEScanListener listener;
    private BluetoothLeScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Upper-cased addresses of the pens seen in the last scan. */
    private final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            if (BLEByteUtil.isToneSmartPen(record)) {
                seen.add(result.getDevice().getAddress().toUpperCase());
                if (listener != null) {
                    listener.onScanResult(result.getDevice(), result.getRssi(), record);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScan();
            report(new BLEException("scan failed: " + errorCode));
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            report(new BLEException("scan timeout"));
        }
    };

    public BLEScanner(int timeout, OnBLEScanListener listener) {
        this.timeout = timeout;
        this.listener = listener;
    }

    public void setOnBLEScanListener(OnBLEScanListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Starts a new scan (stopping one that is running) for the set timeout.
     */
    public void startScan() {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            report(new BLEException("Bluetooth is not enabled"));
            return;
        }
        seen.clear();
        try {
            leScanner.startScan(scanCallback);
        } catch (SecurityException e) {
            report(new BLEException("no permission to scan: " + e.getMessage()));
            return;
        }
        scanner = leScanner;
        handler.postDelayed(timeoutRunnable, timeout);
    }

    public void stopScan() {
        handler.removeCallbacks(timeoutRunnable);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException | SecurityException e) {
                // Bluetooth went off or the permission was taken back: the scan has stopped.
            }
            scanner = null;
        }
    }

    /**
     * Whether the pen was seen in the last scan.
     */
    public boolean bCanConnect(String mac) {
        return mac != null && seen.contains(mac.toUpperCase());
    }

    private void report(BLEException e) {
        if (listener != null) {
            listener.onScanFailed(e);
        }
    }
}
