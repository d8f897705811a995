/*
 * Wraps two pen SDKs (TQL through PenCommAgent and TSD through BlePenStreamManager) behind one
 * lazily created singleton, and routes scan, connect, disconnect, battery and offline-resubmit
 * calls to whichever SDK initSDK selected. initSDK has to run before scan, connect, cancelScan or
 * getPenBattery, because those dereference the manager created there. Scan results from either SDK
 * are appended to bluetoothDeviceList and forwarded to the OnPenListener given to getInstance.
 * connect(String) later searches that list for the target pen and records it in Constant.penMac
 * and Constant.penRealMac. disconncet reads Constant.penRealMac and then clears both fields. Page
 * drawing and offline resubmission go to the DrawUtil chosen for the same pen type.
 */
package com.syvovik.huiban.penlibrary.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.service.BluePenService;
import com.syvovik.huiban.penlibrary.service.TstudyService;
import com.syvovik.huiban.penlibrary.tql.TqlDrawUtil;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawUtil;
import com.syvovik.huiban.penlibrary.view.MyToast;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.BLEScanner;
import com.midera.tqlpencomm.PenCommAgent;
import com.tstudy.blepenlib.BlePenStreamManager;
import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.callback.BleScanCallback;
import com.tstudy.blepenlib.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PenInitUtils {

    private static final String TAG = "PenInitUtils";
    /**
     * Maps an integer key to a pair of ints. It is filled by setDrawXYMap and read through
     * getDrawXYMap.
     */
    private static Map<Integer, int[]> drawXYMap = new HashMap<>();
    private static Application mContext;

    /**
     * Holds -1 until initSDK stores PENTYPE_TQL or PENTYPE_TSD. Every type-based branch in this
     * class does nothing while it is still -1.
     */
    private static int mPenType = -1;

    private PenInitUtils() {

    }

    public final static int PENTYPE_TQL = 1;//TQL
    public final static int PENTYPE_TSD = 2;//TSD


    private static PenInitUtils penInitUtils;

    private PenCommAgent bleManager;
    private BlePenStreamManager blePenManager;
    private DrawUtil drawUtil;
    /**
     * Devices seen during the current scan. scan empties it first, so connect(String) only matches
     * devices from the latest scan. Devices are appended as they are reported, with no duplicate
     * check.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
    private Handler handler = new Handler();

    private static OnPenListener onMPenListener;

    /**
     * Every call replaces the static context and listener, even when the instance already exists.
     * The map is only built on the first call, when the singleton is created.
     */
    public static PenInitUtils getInstance(Application context, OnPenListener onPenListener) {
        mContext = context;
        onMPenListener = onPenListener;
        if (penInitUtils == null) {
            penInitUtils = new PenInitUtils();
            setDrawXYMap();
        }
        return penInitUtils;
    }

    public void initSDK(int penType, byte[] siteKey) {
        // Calling again with the same type does nothing, so a second siteKey passed for TSD is
        // ignored. siteKey is used only on the TSD path.
        if (penType != mPenType) {
            mPenType = penType;
            if (PENTYPE_TQL == mPenType) {
                initTQL();
                drawUtil = TqlDrawUtil.getInstance(mContext);
            } else if (PENTYPE_TSD == mPenType) {
                Log.e(TAG, "initSDK: ----mPenType==" + mPenType);
                initTSD(siteKey);
                drawUtil = TstudyDrawUtil.getInstance(mContext);
            }
        }
    }


    private void initTSD(byte[] siteKey) {
        // The null check makes SDK init and the service start happen once, even if initSDK
        // switches type back and forth.
        if (blePenManager == null) {
            blePenManager = BlePenStreamManager.getInstance();
            blePenManager.init(mContext, siteKey);

            Intent intent = new Intent();
            intent.setClass(mContext, TstudyService.class);
            // On API 26 and higher a background app has to use startForegroundService; older
            // versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }
    }

    private void initTQL() {
        if (bleManager == null) {
            bleManager = PenCommAgent.GetInstance(mContext);

            Intent intent = new Intent();
            intent.setClass(mContext, BluePenService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }
    }


    /**
     * Scan callback for the TQL SDK. Each result is appended to the device list and passed to the
     * listener one device at a time.
     */
    private BLEScanner.OnBLEScanListener bleScanListener = new BLEScanner.OnBLEScanListener() {
        @Override
        public void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            bluetoothDeviceList.add(bluetoothDevice);
            if (null != onMPenListener) {
                onMPenListener.onScaning(bluetoothDevice);
            }

        }

        @Override
        public void onScanFailed(BLEException e) {
            if (null != onMPenListener) {
                // A failed TQL scan is reported as onScanFinished(null), so the listener's
                // onScanFinished must accept a null list.
                onMPenListener.onScanFinished(null);
            }
        }
    };

    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanFinished(List<BleDevice> list) {
            // Unwraps each BleDevice to its BluetoothDevice so listeners get the same type from
            // both SDKs.
            List<BluetoothDevice> dataList = new ArrayList<>();
            for (BleDevice device : list) {
                dataList.add(device.getDevice());
            }
            if (null != onMPenListener) {
                onMPenListener.onScanFinished(dataList);
            }
        }

        @Override
        public void onScanStarted(boolean success) {
            Log.e(TAG, "onScanStarted:" + success);
        }

        @Override
        public void onScanning(BleDevice device) {
            Log.e(TAG, "scaning:" + device.getDevice().getName());
            bluetoothDeviceList.add(device.getDevice());
            if (null != onMPenListener) {
                onMPenListener.onScaning(device.getDevice());
            }
        }
    };

    public void scan() {
        Log.e(TAG, "scan: ---扫描--mPenType=" + mPenType);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Clears the list before any early return, so a scan refused because Bluetooth is off
        // still drops stale devices.
        bluetoothDeviceList.removeAll(bluetoothDeviceList);
        // When Bluetooth is off, this opens the system Bluetooth settings and returns without
        // scanning. The caller has to call scan again after the user enables it.
        if (!adapter.isEnabled()) {
            try {
                Intent mIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(mIntent);
            } catch (Exception e) {
                MyToast.topShow("蓝牙不可用", Toast.LENGTH_LONG);
            }
            return;
        }
        if (PENTYPE_TQL == mPenType) {
            bleManager.FindAllDevices(bleScanListener);
        } else if (PENTYPE_TSD == mPenType) {
            blePenManager.scan(bleScanCallback);
        }
    }

    /**
     * First tries the devices cached from the last scan. If none matches, it starts a new scan.
     * That scan only fills the list and notifies the listener; it does not connect by itself.
     */
    public void scanAndConnect(String penName) {
        if (penName == null) return;
        Constant.penMac = penName;

        Log.e(TAG, "扫描并连接:--------+penMac " + Constant.penMac);

        // The connecting notice goes to the listener held by PenLibraryInit, not to
        // onMPenListener.
        PenLibraryInit.getInstance().getOnMPenListener().onConnecting();
        //扫描缓存中的设备连接
        if (!connect(penName)) {//扫描中找不到扫描
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                try {
                    Intent mIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mIntent);
                } catch (Exception e) {
                    MyToast.topShow("蓝牙不可用", Toast.LENGTH_LONG);
                }
                return;
            }
            scan();
        }
    }

    /**
     * Returns true only when a connect was started. It returns false for an empty list, an
     * unmatched pen, or an unset pen type. The first match in the list wins. TQL matches on the
     * device address and TSD matches on the device name.
     */
    public boolean connect(String mac) {
        Constant.penMac = mac;
        boolean isstart = false;
        if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
            Log.e(TAG, "connect: mPenType---" + mPenType);
            if (PENTYPE_TQL == mPenType) {
                // A TQL id given without colons is reformatted with trimMac so it can be compared
                // with getAddress().
                if (mac != null && !mac.contains(":")) {
                    mac = trimMac(mac);
                    Log.e(TAG, "----mac----" + mac);
                }
                for (BluetoothDevice device : bluetoothDeviceList) {
                    if (device.getAddress().equals(mac)) {
                        connectTQL(mac);
                        Constant.penRealMac = mac;
                        isstart = true;
                        break;
                    }
                }
            } else if (PENTYPE_TSD == mPenType) {
                for (BluetoothDevice bluetoothDevice : bluetoothDeviceList) {
                    if (bluetoothDevice != null && !TextUtils.isEmpty(bluetoothDevice.getName())) {
                        try {
                            if (bluetoothDevice.getName().equals(mac)) {
                                Log.e(TAG, "connect: " + bluetoothDevice.getName() + "--------" + mac);
                                // For TSD the stored penRealMac is the matched device's address,
                                // not the name that was passed in.
                                conncetTSD(bluetoothDevice.getAddress());
                                Constant.penRealMac = bluetoothDevice.getAddress();
                                isstart = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
        return isstart;
    }


    /**
     * Tests a single device, such as one from a scan callback, instead of the cached list. Unlike
     * connect(String), it branches on Constant.penType rather than mPenType.
     */
    public boolean connect(String penName, BluetoothDevice device) {
        Constant.penMac = penName;
        boolean isstart = false;
        if (PENTYPE_TQL == Constant.penType) {
            String mac = penName;
            if (mac != null && !mac.contains(":")) {
                mac = trimMac(mac);
                Log.e(TAG, "----mac----" + mac);
            }
            if (device.getAddress().equals(mac)) {
                connectTQL(mac);
                Constant.penRealMac = mac;
                isstart = true;
            }
        } else if (PENTYPE_TSD == Constant.penType) {
            if (penName.equals(device.getName())) {
                Log.e(TAG, "connect: " + device.getName() + "--------" + penName);
                isstart = true;
                conncetTSD(device.getAddress());
                Constant.penRealMac = device.getAddress();
            }

        }

        return isstart;
    }

    /**
     * Adds a colon after every second character except the last one. For example, "AABBCCDDEEFF"
     * has 12 characters, so colons follow indices 1, 3, 5, 7 and 9, giving "AA:BB:CC:DD:EE:FF".
     * Odd lengths still split in pairs, so "ABC" becomes "AB:C".
     */
    public static String trimMac(String mac) {
        char[] r = mac.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < r.length; i++) {
            builder.append(r[i]);
            if (i != 0 && i != (r.length - 1) && (i + 1) % 2 == 0) {
                builder.append(":");
            }
        }
        return builder.toString().trim();
    }

    private void connectTQL(String mac) {
        // Stops the TQL scan before connecting.
        bleManager.stopFindAllDevices();
        bleManager.connect(mac);
    }

    /**
     * Both callbacks are only stored and exposed through setters and getters. conncetTSD passes
     * bleGattCallback to the SDK, so it must be set before a TSD connect.
     */
    private BleGattCallback bleGattCallback;
    private BlePenStreamCallback blePenStreamCallback;

    private void conncetTSD(String mac) {
        // Cancels the TSD scan, then blocks the calling thread for 200 ms before connecting.
        blePenManager.cancelScan();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        blePenManager.connect(mac, bleGattCallback);
    }

    public void cancelScan() {
        if (PENTYPE_TQL == mPenType) {
            bleManager.stopFindAllDevices();
        } else if (PENTYPE_TSD == mPenType) {
            blePenManager.cancelScan();
        }
    }

    /**
     * 断开连接
     */
    public void disconncet(String mac) {
        try {
            // When mac is empty, disconncet falls back to the last connected address. The TSD
            // branch always disconnects Constant.penRealMac, whatever mac was passed.
            if (TextUtils.isEmpty(mac) && TextUtils.isEmpty(Constant.penRealMac)) {
                Log.e(TAG, "mac not null");
            } else {
                if (TextUtils.isEmpty(mac)) {
                    mac = Constant.penRealMac;
                }
                if (PENTYPE_TQL == mPenType) {
                    bleManager.disconnect(mac);
                } else if (PENTYPE_TSD == mPenType) {
                    if (TextUtils.isEmpty(Constant.penRealMac)) {
                        Log.e(TAG, "penRealMac not null");
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "conncetTSD: ---mac" + Constant.penRealMac);
                        blePenManager.disconnect(Constant.penRealMac);
                    }

                }
            }

            // The connection state in Constant is reset whether or not anything was disconnected.
            // It is not reset if an exception is thrown above.
            Constant.penMac = "";
            Constant.penRealMac = "";
            Constant.newMarkList.clear();
            Constant.manualSubmission = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "disconncet:  error-" + e.getMessage());
        }
    }

    /**
     * 获取电量
     */
    public void getPenBattery() {
        // Only asks the SDK for the battery level; the value comes back through that SDK's own
        // callbacks.
        if (PENTYPE_TQL == mPenType) {
            bleManager.getPenPowerStatus();
        } else if (PENTYPE_TSD == mPenType) {
            BlePenStreamManager.getInstance().getPenInfo();
        }
    }

    public BlePenStreamCallback getBlePenStreamCallback() {
        return blePenStreamCallback;
    }

    public void setBlePenStreamCallback(BlePenStreamCallback blePenStreamCallback) {
        this.blePenStreamCallback = blePenStreamCallback;
    }

    public BleGattCallback getBleGattCallback() {
        return bleGattCallback;
    }

    public void setBleGattCallback(BleGattCallback bleGattCallback) {
        this.bleGattCallback = bleGattCallback;
    }

    public DrawUtil getDrawUtil() {
        // Lazily picks the drawer for the current pen type. Returns null while no type is set.
        if (drawUtil == null) {
            if (PENTYPE_TQL == mPenType) {
                drawUtil = TqlDrawUtil.getInstance(mContext);
            } else if (PENTYPE_TSD == mPenType) {
                drawUtil = TstudyDrawUtil.getInstance(mContext);
            }
        }
        return drawUtil;
    }


    public Map<Integer, int[]> getDrawXYMap() {
        if (drawXYMap == null) {
            setDrawXYMap();
        }
        return drawXYMap;
    }

    /**
     * Keys 1 and 3 get the same pair; key 2 gets a different one.
     */
    private static void setDrawXYMap() {
        drawXYMap = new HashMap<>();
        drawXYMap.put(1, new int[]{1240, 1754});
        drawXYMap.put(2, new int[]{1190, 1684});
        drawXYMap.put(3, new int[]{1240, 1754});
    }

    /**
     * 离线数据重传
     * 需要设置commitStatus = 1
     *
     * @param bookData         离线数据实体
     * @param isTryCommitTQL_V4 是否从新提交TQL V4协议
     */
    public void recommit(BookData bookData, boolean isTryCommitTQL_V4) {
        // Marks the page uncommitted and saves it before reprocessing, so the stored state is
        // current when sqlProcess runs. Uses the drawUtil field directly, so initSDK or
        // getDrawUtil must have set it.
        bookData.setCommitStatus(BookData.STATUS_UNCOMMIT);
        PenLibraryInit.getInstance().getDbManager().insertOrUpdate(bookData);
        drawUtil.sqlProcess(bookData.getBookPage(), isTryCommitTQL_V4);
    }

    /**
     * 离线数据重传
     *
     * @param pageId           离线数据 pageId
     * @param isTryCommitTQL_V4 是否从新提交TQL V4协议
     */
    public void recommit_V7(String bookId, String pageId, boolean isTryCommitTQL_V4) {
        // Delegates straight to the current drawer with book and page ids, without touching the
        // database here.
        drawUtil.assemblyDataAndCommit(bookId, pageId, isTryCommitTQL_V4);
    }


}
