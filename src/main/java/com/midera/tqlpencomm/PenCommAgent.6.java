package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PenCommAgent
        implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    private static TQLPenSignal pensignal;

    private Application mApplication;
    private BLEScanner bleScanner;
    private BLEBluetoothGattPool bleBluetoothGattPool;
    private BLEWriteData bleWriteData;
    private BluetoothGatt bluetoothGatt;
    private String curMac;
    private SQLiteDatabase db;
    private boolean isSupBle;
    private BLEScanner.OnBLEScanListener appScanCallBack;
    private ConcurrentLinkedQueue<QueueCmd> queueCommand;
    private boolean bFirstRTC;
    private Handler mDelayHandler;
    private OnBLEConnectListener BLEConnectListener;
    private int connectCount;
    private BluetoothAdapter mBluetoothAdapter;
    private Runnable bleFindTimeOutRunnable;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private Runnable mConnectTimeOutRunnable;
    private int CONNECTED_BLUETOOTH;
    private int CONNECTED_DEVICE_TYPE;
    private SimpleDateFormat format;

    class QueueCmd {
        byte[] data;
        String mac;
        String uuidWriteCharacteristics;
        String uuidWriteService;

        public QueueCmd() {}

        public QueueCmd(String mac, String uuidWriteService, String uuidWriteCharacteristics, byte[] data) {}
    }

    private int PointsAngle(float o, float p, float x, float y) {
        return (int) (Math.atan2(y - p, x - o) / Math.PI * 180.0D);
    }

    @Override
    public void onWriteDataSuccess(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int state) {
        BLELogUtil.d("PenCommAgent", "onWriteDataSuccess ...queueCommand=" + queueCommand.size());

        if (!queueCommand.isEmpty()) {
            QueueCmd lastCmd;
            do {
                lastCmd = queueCommand.poll();
            } while (lastCmd == null || (lastCmd != null && lastCmd.data == null && !queueCommand.isEmpty()));

            if (lastCmd != null) {
                BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(lastCmd.mac);
                if (bleWriteData == null) {
                    bleWriteData = new BLEWriteData(this);
                }
                bleWriteData.setOnBLEWriteDataListener(this);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BLELogUtil.d("PenCommAgent", "onWriteDataSuccess write next data");
                bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(lastCmd.mac), bluetoothGattCallback
                        , lastCmd.uuidWriteService, lastCmd.uuidWriteCharacteristics, lastCmd.data);

            }
        }
    }

    @Override
    public void onWriteDataFailure(BLEException exception) {
        BLELogUtil.e("PenCommAgent", "onWriteDataFailure ...queueCommand=" + queueCommand.size());
        if (!queueCommand.isEmpty()) {
            QueueCmd lastCmd;
            do {
                lastCmd = queueCommand.poll();
            } while (lastCmd == null || (lastCmd != null && lastCmd.data == null && !queueCommand.isEmpty()));

            if (lastCmd != null) {
                BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(lastCmd.mac);
                if (bleWriteData == null) {
                    bleWriteData = new BLEWriteData(this);
                }
                bleWriteData.setOnBLEWriteDataListener(this);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BLELogUtil.d("PenCommAgent", "onWriteDataFailure write next data");
                bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(lastCmd.mac), bluetoothGattCallback
                        , lastCmd.uuidWriteService, lastCmd.uuidWriteCharacteristics, lastCmd.data);

            }
        }
    }

    @Override
    public void onWriteDescriptorSuccess(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int state) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if ("0000f101-0000-1000-8000-00805f9b34fb".equals(uuid.toString())) {
            // 开启 BLE Notify 完成
            BLELogUtil.i("PenCommAgent", "onWriteDescriptorSuccess: COMMAND_NOTIFY ");
            setStrokeNotify(curMac);
        } else if ("0000fff1-0000-1000-8000-00805f9b34fb".equals(uuid.toString())) {
            //开启 BLE Stroke_Notify 完成
            BLELogUtil.i("PenCommAgent", "onWriteDescriptorSuccess: STROKE_NOTIFY ");
            setOfflineNotify(curMac);
        } else if ("0000f202-0000-1000-8000-00805f9b34fb".equals(uuid.toString())) {
            //开启 BLE_Offline_Notify 完成
            CONNECTED_DEVICE_TYPE = CONNECTED_BLUETOOTH;
            queueCommand.clear();
            pensignal.onConnected();
            BLELogUtil.i("PenCommAgent", "onWriteDescriptorSuccess: OFFLINE_NOTIFY ");
            bFirstRTC = true;
            ReqPenTime();
            ReqPenMac();
            ReqPenType();
            ReqPenBattery();
            ReqAdjustRTC();
        }
    }

    @Override
    public void onWriteDescriptorFailure(BLEException exception) {
        BLELogUtil.e("PenCommAgent", "onWriteDescriptorFailure 写蓝牙特征值失败 : " + exception.getMessage());
    }


    /*
     * 判断设备是否支持蓝牙
     */
    public boolean isSupportBluetooth() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /*
     * 获取是否支持BLE
     */
    public boolean isSupportBLE() {
        return mApplication.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }

    /*
     * 判断蓝牙是否开启
     */
    public boolean isBluetoothEnable() {
        if (isSupportBluetooth()) {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        } else {
            return false;
        }
    }

    /*
     * 开启蓝牙
     */
    public void enableBluetooth(Context context) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isConnect() {
        return bleBluetoothGattPool.isConnect(curMac);
    }

    public boolean isConnect(String address) {
        return bleBluetoothGattPool.isConnect(address);
    }

    /*
     *
     * 函数作用   :注册监听器
     *
     * @Param  pensignal : TQLPenSignal
     *
     * @return ：void
     *
     */
    public void setTQLPenSignalListener(TQLPenSignal pensignal) {
        PenCommAgent.pensignal = pensignal;
    }

    /*
     *
     * 函数作用   :初始化PenCommAgent模块，检测硬件支持情况
     *
     *
     * @return ：int  结果编码
     *
     */
    public int init() {
        if (isSupportBluetooth()) {
            if (isSupportBLE()) {
                if (!isBluetoothEnable()) {
                    enableBluetooth(mApplication.getApplicationContext());
                }
            } else {
                BLELogUtil.d("PenCommAgent", "No Suppert BLE");
                // no BLE support
                return 30002;
            }
        } else {
            BLELogUtil.d("PenCommAgent", "No Suppert Bluetooth");
            // no Bluetooth support
            return 30001;
        }

        return 0;
    }

    /*
     *
     * 函数作用   :扫描附近所有可用的笔
     *
     * @param  listener:结果回调
     *
     * @return ：void
     *
     */
    public void FindAllDevices(BLEScanner.OnBLEScanListener listener) {
        FindAllDevices(10000, listener);
    }

    /*
     *
     * 函数作用   :扫描附近所有可用的笔
     *
     * @param  timeout:超时设定 单位ms
     *
     * @param  listener:结果回调
     *
     * @return ：void
     *
     */
    public void FindAllDevices(int timeout, BLEScanner.OnBLEScanListener listener) {
        mDelayHandler.removeCallbacks(bleFindTimeOutRunnable);
        if (isSupBle) {
            if (bleScanner == null) {
                bleScanner = new BLEScanner(timeout, listener);
            }
            bleScanner.setOnBLEScanListener(listener);
            bleScanner.setTimeout(timeout);
            bleScanner.startScan();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                BLELogUtil.d("PenCommAgent", "Scan for Android 4.4");
                appScanCallBack = listener;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        mDelayHandler.postDelayed(bleFindTimeOutRunnable, timeout);
    }

    /*
     *
     * 函数作用   :停止扫描
     *
     *
     * @return ：void
     *
     */
    public void stopFindAllDevices() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /*
     *
     * 函数作用   :添加蓝牙地址到白名单sqlite里面
     *
     * @param  strMac:MAC地址
     *
     * @return ：void
     *
     */
    public void addAdrressToWhiteList(final String strMac) {
        String sdcardDatabase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL";
        BLEFileUtil.makeRootDirectory(sdcardDatabase);

        db = SQLiteDatabase.openOrCreateDatabase(sdcardDatabase + "/whiteList.db", null);
        db.execSQL("PRAGMA synchronous = OFF;");
        createTable(db, true);
        if (!bIsExists(db, strMac)) {
            ContentValues values = new ContentValues();
            values.put("mac", strMac);
            if (db != null) {
                db.insert("whiteList", null, values);
                db.close();
            }
        }
    }

    /*
     * 函数作用   :删除白名单里面的特定设备
     *
     * @param  strMac:MAC地址
     *
     * @return ：void
     *
     */
    public void removeAdrressFromWhiteList(String strMac) {
        String sdcardDatabase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL";
        BLEFileUtil.makeRootDirectory(sdcardDatabase);

        db = SQLiteDatabase.openOrCreateDatabase(sdcardDatabase + "/whiteList.db", null);
        db.execSQL("PRAGMA synchronous = OFF;");
        createTable(db, true);
        if (bIsExists(db, strMac)) {
            if (db != null) {
                db.delete("whiteList", "mac = ?", new String[]{strMac});
                db.close();
            }
        }
    }

    private Boolean bIsReqAllStatus;

    private void reConnect(final String mac) {
        BLELogUtil.i("PenCommAgent", "Bluetooth reConnect :" + mac);
        FindAllDevices(5000, new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (mac.equalsIgnoreCase(device.getAddress().toString())) {
                    connect(mac);
                }
            }

            @Override
            public void onScanFailed(BLEException ex) {

            }
        });
    }

    /*
     * 函数作用   :连接设备
     *
     * @param  mac:MAC地址
     *
     * @return ：boolean
     *
     */
    public boolean connect(final String mac) {
        BLELogUtil.i("PenCommAgent", "Bluetooth start connect :" + mac);
        stopFindAllDevices();
        if (!isBluetoothEnable()) {
            pensignal.onConnectFailed();
            BLELogUtil.e("PenCommAgent", "Bluetooth is not enable");
            return false;
        }

        if (TextUtils.isEmpty(mac)) {
            BLELogUtil.e("PenCommAgent", "Bluetooth connect mac is null");
            pensignal.onConnectFailed();
            return false;
        }

        if (isConnect(mac)) {
            BLELogUtil.e("PenCommAgent", "Current mac is connected");
            pensignal.onConnectFailed();
            return false;
        }

        boolean result = true;
        try {
            Thread.sleep(500);
            if (!(curMac == null || curMac.equals(""))) {
                close(curMac);
            }

            final String macAddress = mac.toUpperCase();
            BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
            if (bluetoothGattCallback == null) {
                bluetoothGattCallback = new BLEGattCallback();
            }
            bluetoothGattCallback.setOnBLEConnectListener(BLEConnectListener);

            bluetoothGatt = bleBluetoothGattPool.getBluetoothGatt(macAddress);
            if (bluetoothGatt == null) {
                BLELogUtil.d("PenCommAgent", "Bluetooth connect bluetoothGatt == null, mac=" + macAddress);
                bluetoothGatt = new BLEConnect().connect(mApplication.getApplicationContext(), macAddress, bluetoothGattCallback);
                if (bluetoothGatt == null) {
                    pensignal.onDisconnected();
                    BLELogUtil.d("PenCommAgent", "Bluetooth connect failed 1, bluetoothGatt is null");
                    return false;
                } else {
                    bluetoothGattCallback.setOnBLEWriteDataListener(this);
                    bluetoothGattCallback.setOnBLEReceiveDataListener(this);
                    bleBluetoothGattPool.setBluetoothGatt(macAddress, bluetoothGatt, bluetoothGattCallback);
                }

            } else {
                boolean isConnected = bleBluetoothGattPool.isConnect(macAddress);
                BLELogUtil.d("PenCommAgent", "Bluetooth connect bluetoothGatt == null ， ble isConnected-->" + isConnected);

                if (!isConnected) {
                    bluetoothGatt.connect();
                } else {
                    close(macAddress);
                    Thread.sleep(1000);
                    if (connectCount <= 3) {
                        reConnect(macAddress);
                        connectCount++;
                    }
                }
            }
        } catch (Exception e) {
            BLELogUtil.e("PenCommAgent", "Bluetooth connect error1----" + e.toString());
            pensignal.onDisconnected();
            result = false;
        }

        mDelayHandler.postDelayed(mConnectTimeOutRunnable, 10000L);
        return result;
    }

    public boolean connectWithPairing(String strMac) {
        stopFindAllDevices();
        String macAddress = strMac.toUpperCase();
        if (!isBluetoothEnable()) {
            return false;
        }

        try {
            String sdcardDatabase = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL";
            BLEFileUtil.makeRootDirectory(sdcardDatabase);

            db = SQLiteDatabase.openOrCreateDatabase(sdcardDatabase + "/whiteList.db", null);
            db.execSQL("PRAGMA synchronous = OFF;");
            createTable(db, true);
            if (!bIsExists(db, macAddress)) {
                if (bleScanner != null) {
                    if (!bleScanner.bCanConnect(macAddress)) {
                        pensignal.onDisconnected();
                        return false;
                    }
                    insert(db, macAddress, true);
                }

            }
        } catch (NullPointerException e) {
            Log.e("PenCommAgent", "query whiteList failure..." + e.toString());
        }

        BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        if (bluetoothGattCallback == null) {
            bluetoothGattCallback = new BLEGattCallback();
        }
        bluetoothGattCallback.setOnBLEConnectListener(BLEConnectListener);

        BluetoothGatt bluetoothGatt = bleBluetoothGattPool.getBluetoothGatt(macAddress);
        if (bluetoothGatt == null) {
            try {
                BluetoothGatt gatt = new BLEConnect().connect(mApplication.getApplicationContext(), macAddress, bluetoothGattCallback);
                if (gatt == null) {
                    pensignal.onDisconnected();
                    return false;
                } else {
                    bluetoothGattCallback.setOnBLEWriteDataListener(this);
                    bluetoothGattCallback.setOnBLEReceiveDataListener(this);
                    bleBluetoothGattPool.setBluetoothGatt(macAddress, gatt, bluetoothGattCallback);
                }
            } catch (Exception e) {
                Log.e("PenCommAgent", "connect gatt not null----" + e.toString());
                e.printStackTrace();
            }
        } else {
            Boolean inBluetoothGatt = false;
            try {
                boolean isConnected = bleBluetoothGattPool.isConnect(macAddress);
                BLELogUtil.d("PenCommAgent", "Bluetooth connect bluetoothGatt == null ， ble isConnected-->" + isConnected);
                if (!isConnected) {
                    bluetoothGatt.connect();
                } else {
                    close(macAddress);
                    Thread.sleep(1000);
                    connectWithPairing(macAddress);
                }
            } catch (Exception e) {
                Log.e("PenCommAgent", "==connect else==" + e.toString());
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /*
     *
     * 函数作用   :断开连接
     *
     *
     * @return ：void
     *
     */
    public synchronized void disconnect(String strMac) {

        if (!(strMac == null || strMac.equals(""))) {
            bleBluetoothGattPool.disconnectGatt(strMac.toUpperCase());
        }
    }

    /*
     *
     * 函数作用   :清除所有连接
     *
     *
     * @return ：void
     *
     */
    public void clearBleDevices() {
        bleBluetoothGattPool.clear();
        curMac = null;
    }

    /*
     *
     * 函数作用   :关闭连接
     *
     *
     * @return ：void
     *
     */
    private synchronized void close(String strMac) {
        if (!(strMac == null || strMac.equals(""))) {
            bleBluetoothGattPool.closeGatt(strMac.toUpperCase());
        }
        curMac = null;
    }

    public void ReqAdjustRTC() {
        String dateString = format.format(new Date(System.currentTimeMillis()));
        try {
            Date now = format.parse(dateString);
            Date date2010 = format.parse("2010-01-01 00:00:00");
            long timeInterval = (now.getTime() - date2010.getTime()) / 1000;
            Log.i("PenCommAgent", "ReqAdjustRTC  diff time: " + timeInterval);
            setPenRtc(timeInterval);
        } catch (Exception e) {
            Log.e("PenCommAgent", "error:" + e.getMessage());
        }

    }

    public void getPenName() {
        bIsReqAllStatus = false;
        ReqPenName();
    }

    public void getPenBTFirmVersion() {
        bIsReqAllStatus = false;
        ReqPenFirmware();
    }
}
