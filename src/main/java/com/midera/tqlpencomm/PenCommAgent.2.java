/*
 * Connects a smart pen to the app over Bluetooth LE or USB and turns the incoming packets into
 * callbacks on the static TQLPenSignal listener. USB packets arrive in mUsbCallbackListener and
 * are handled at once, chosen by their command byte. Packets held in queue are drained by one
 * background thread built from dataRunnable, which sends each one by characteristic UUID to the
 * online-stroke, command-notify or offline parser. Connection state lives in curMac, connectCount
 * and CONNECTED_DEVICE_TYPE. Every failure or disconnect path resets these together with both
 * queues and the stroke corrector's cache. Each pen request has a timeout Runnable that reports
 * its own result code through onWriteCmdResult.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.UsbController;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The constructor is private, so instances can only be created from inside this class. Both
 * transports feed the same parsers, so the stroke and offline state fields below are shared by the
 * USB and BLE paths.
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {
    private Application mApplication;
    /**
     * Static, so it is shared by every instance. onDisconnected and several connect-failure paths
     * call it without a null check, so it has to be set before any connection is attempted.
     */
    private static TQLPenSignal pensignal;
    /**
     * Holds packets waiting for the worker thread. ConcurrentLinkedQueue lets other threads add
     * while dataRunnable polls, with no extra locking. Disconnects and failures clear it, which
     * drops any packet that has not been parsed yet.
     */
    private ConcurrentLinkedQueue<QueueData> queue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<QueueCmd> queueCommand = new ConcurrentLinkedQueue<>();
    private Dot lastDot = null;
    private StrokeCorrector strokeCorrector = new StrokeCorrector();
    private double lastDistence = 1.0;
    private double distence = 1.0;
    /**
     * Five slots, each given a new Dot in the constructor, so no slot is ever null. gbFirstDotsFly
     * keeps one flag per slot.
     */
    private Dot[] gFirstDots = new Dot[5];
    private boolean[] gbFirstDotsFly = new boolean[5];
    private int gFirstDotsCnt = 0;
    private int gFirstDotsCheckState = 0;
    private boolean gbFirstDotsUp = false;
    private int gThresholdUpAngle = 65;
    private double gFlyDist = 8.0;
    private float lastDownX = 0.0F, lastDownY = 0.0F;
    private boolean isNeedFiveCheck = false;
    private boolean bAutoRTC = true;
    private boolean bFirstRTC = true;
    private long firstTRCdiffTime = 0L;
    private boolean bIsContinueOffline = false;
    private boolean gbAbsXYSet = false;
    boolean bIsInvalid = false;

    private boolean bOID4 = false;
    // other
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private PenStatus status = new PenStatus();

    private int req_step = 0;
    /**
     * Starts at 2 until a value is set.
     */
    private byte mPenSensitivity = 2;
    // offlineData
    private int gOfflineNum = 0;
    /**
     * Reset to 0 on every disconnect and connect failure.
     */
    private int gProgressNum = 0;
    private Boolean bIsStopOffline = false;
    private Boolean bIsReqAllStatus = false;

    // XY count conversion
    private double PENLEN_DISTANCE = 2.9431;
    private int ANGLEOFFSET = 180;
    private double XDIST_PERUNIT = (double) (1.524);
    /**
     * Field initializers run in textual order, so XDIST_PERUNIT is already 1.524 here and both
     * per-unit distances start equal.
     */
    private double YDIST_PERUNIT = (XDIST_PERUNIT);
    private int gCurAngle = 0;
    private int gInitAngle = 0;
    private int gPAngle = 0;
    private boolean gbPenUpGot = false;
    private int gPenUpPtNo = 0;

    private byte[] g_CompressData = new byte[62];
    private float[] gSPtX = new float[4];
    private float[] gSPtY = new float[4];

    private int[] gAngleDiff = new int[2];

    private boolean gbPt3Remain = false;
    private int gThresholdAngle = 30;
    private int gThresholdTimes = 6;
    private int gThresholdDist = 10;

    private int gPtPos = 0;

    private float[] pointX123 = new float[5];
    private float[] pointY123 = new float[5];

    private boolean gbUpGot = false;
    private boolean gbDownGot = false;
    private int gLongFlyState = 0;

    /**
     * Page and book both start at -1 before any value is set.
     */
    private int gCurPageID = -1;
    private int gCurBookID = -1;
    // XYDataType
    private int gXYDataFormat = 1;

    private long systemTime = 0;

    /**
     * Static default pen type, passed to setPenDisTanceAndAngle by the constructor. A USB
     * connection uses 4 instead.
     */
    private static int mPenType = 16;
    private long lastUpTime = 0;

    /**
     * CONNECTED_DEVICE_TYPE takes CONNECTED_BLUETOOTH (0) or CONNECTED_USB (1). Every failure and
     * disconnect path puts it back to -1.
     */
    private int CONNECTED_PENTYPE = -1;
    private int CONNECTED_DEVICE_TYPE = -1;
    private int CONNECTED_BLUETOOTH = 0;
    private int CONNECTED_USB = 1;

    /**
     * The no-arg Handler binds to the Looper of the thread that builds this object, so
     * construction must happen on a thread with a Looper. The connect timeout is also cancelled
     * through this handler.
     */
    private Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://心跳
                    startHeartBeat();
                    break;
                case 1:// get sensitivity
                    getPenSensitivityConfig();
                    break;
                case 2:// get MCU unique code
                    getPenMcuUniqueCode();
                    break;
            }
        }
    };

    private UsbController.UsbCallbackListener mUsbCallbackListener = new UsbController.UsbCallbackListener() {
        @Override
        public void receiveData(byte[] data) {
            // Frame layout is command byte, length byte, then payload. The & 0xff reads both as
            // unsigned. Example: bytes {0xD1, 3, a, b, c} give cmd 209 and dataLen 3, and realData
            // becomes {a, b, c}. If the frame is shorter than 2 + dataLen, arraycopy throws.
            int cmd = data[0] & 0xff;
            int dataLen = data[1] & 0xff;
            byte[] realData = new byte[dataLen];
            System.arraycopy(data, 2, realData, 0, dataLen);
            // Only the online-point branch catches exceptions. Errors from the notify or offline
            // parsers pass up to the UsbController caller.
            if (cmd == 209) {
                // 点数据包
                try {
                    splitOnlineData(realData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd == 208) {
                // notify
                penNotifyCommand(realData);
            } else if (cmd == 210) {
                splitOfflineData(realData);
            }
        }

        @Override
        public void connectionSuccess() {
            // Pen geometry is set for type 4 before onConnected, so it is ready before the first
            // USB dot arrives.
            setPenDisTanceAndAngle(4);
            if (pensignal != null) {
                pensignal.onConnected();
                // A USB connection always reports this fixed pen type string.
                pensignal.onReceivePenType("TQL-Q01");
            }
            CONNECTED_DEVICE_TYPE = CONNECTED_USB;
            // The device type is marked as USB before sendFirstCommand runs.
            sendFirstCommand();

        }

        @Override
        public void connectionFailed(String errorMsg) {
            CONNECTED_DEVICE_TYPE = -1;
        }

        @Override
        public void disconnection() {
            pensignal.onDisconnected();
            CONNECTED_DEVICE_TYPE = -1;
        }
    };

    /**
     * Builds the offline-transfer timeout runnables, sets up USB support, fills the first-dot
     * slots and the pool, applies the default pen geometry, then starts the worker thread.
     * mDelayHandler is created during this construction, so the constructing thread needs a
     * Looper.
     */
    private PenCommAgent(Application application) {
        // Each of these six runnables, when run, reports a code of its own (120 to 125) through
        // onWriteCmdResult, and only if a listener is set.
        mReqPenOffLineDataListTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(120);
                }
            }
        };
        mStartPenOffLineTransferTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(121);
                }
            }
        };
        mStopPenOffLineTransferTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(122);
                }
            }
        };
        mDeleteOfflineDataTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(125);
                }
            }
        };
        mPauseOfflineDataTransferTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(123);
                }
            }
        };
        mContinueOfflineDataTransferTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pensignal != null) {
                    pensignal.onWriteCmdResult(124);
                }
            }
        };

        mApplication = application;
        initUsbSDK(mApplication.getApplicationContext(), 3141, 28825);
        // The result of checkSDK is kept in isSupBle.
        isSupBle = checkSDK();
        for (int i = 0; i < 5; i++) {
            gFirstDots[i] = new Dot();
        }
        initPool();
        // Uses the static default mPenType, so a fresh agent starts with that pen's geometry until
        // a USB connection switches it to type 4.
        setPenDisTanceAndAngle(mPenType);

        // Field initializers, including myThread = null, run before this body, so the check always
        // passes and a new thread is created. dataRunnable loops forever, so this thread never
        // ends.
        if (myThread == null) {
            myThread = new Thread(dataRunnable);
        }
        myThread.start();
    }

    private BluetoothGatt bluetoothGatt;
    private String curMac;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean IsSaveLog = false;// 保存sdk日志
    private boolean IsSplitFiltration = true;// 点过滤
    private boolean IsStrokeCorrector = true;// 点校正
    private boolean isSupBle = true;
    private Check check = new Check();

    private BLEScanner.OnBLEScanListener appScanCallBack = null;

    private Thread myThread = null;
    private long tmpElementCode = 0L;
    private int times = 0;

    /**
     * Receives the BLE connection lifecycle. Every callback except onServicesDiscovered first
     * cancels mConnectTimeOutRunnable, so the timeout only fires if no lifecycle callback comes
     * back in time.
     */
    private OnBLEConnectListener BLEConnectListener = new OnBLEConnectListener() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status, int newState) {
            mDelayHandler.removeCallbacks(mConnectTimeOutRunnable);
            BLELogUtil.i("PenCommAgent","BLEConnectListener onConnectSuccess status="+status+",newState:"+newState);
            // The MAC is stored upper-cased, the same form used in the close and setCommandNotify
            // calls below.
            curMac = gatt.getDevice().getAddress().toUpperCase();

            try {
                // Blocks the callback thread for half a second before service discovery starts.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The result of discovery arrives in onServicesDiscovered below.
            gatt.discoverServices();//发现服务
            // Resetting here gives a later drop the full set of reconnect attempts.
            connectCount = 0;

        }

        @Override
        public void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status) {
            mDelayHandler.removeCallbacks(mConnectTimeOutRunnable);
            BLELogUtil.e("PenCommAgent","BLEConnectListener onConnectFailure status=" + status + ",bleException:" + exception.getMessage());
            String mac = gatt.getDevice().getAddress().toUpperCase();
            close(mac);//必须调用BluetoothGatt的close函数已释放连接资源
            pensignal.onConnectFailed();
            pensignal.onException(exception);
            curMac = null;
            // Same reset as onDisConnected: pending packets and commands, the offline progress and
            // the corrector cache are discarded, so nothing carries over to the next connection.
            queue.clear();
            gProgressNum = 0;
            strokeCorrector.clearCache();
            connectCount = 0;
            queueCommand.clear();
            CONNECTED_DEVICE_TYPE = -1;

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLELogUtil.e("PenCommAgent","BLEConnectListener onServicesDiscovered status=" + status);
            // Only a successful discovery goes on to enable command notifications for that MAC.
            // Any other status is treated as a failed connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String mac = gatt.getDevice().getAddress().toUpperCase();
                setCommandNotify(mac);
            } else {
                String mac = gatt.getDevice().getAddress().toUpperCase();
                close(mac);//必须调用BluetoothGatt的close函数已释放连接资源
                pensignal.onConnectFailed();
                curMac = null;
                CONNECTED_DEVICE_TYPE = -1;

            }
        }

        @Override
        public void onDisConnected(BluetoothGatt gatt, int status, int newState) {
            mDelayHandler.removeCallbacks(mConnectTimeOutRunnable);
            String mac = gatt.getDevice().getAddress().toUpperCase();
            BLELogUtil.e("PenCommAgent","BLEConnectListener onDisConnected mac=" + mac);
            close(mac);//必须调用BluetoothGatt的close函数已释放连接资源
            pensignal.onDisconnected();
            curMac = null;
            queue.clear();
            gProgressNum = 0;
            strokeCorrector.clearCache();
            connectCount = 0;
            queueCommand.clear();
            CONNECTED_DEVICE_TYPE = -1;
        }

        @Override
        public void onReConnect(BluetoothGatt gatt, int status) {
            // The check is <= against 3, so reconnects run while connectCount is 0, 1, 2 and 3.
            // That is four retries; the fifth call gives up and reports failure.
            int RECONNECT_COUNT = 3;
            mDelayHandler.removeCallbacks(mConnectTimeOutRunnable);
            BLELogUtil.i("PenCommAgent","reconnect count=" + connectCount);
            // With a null gatt nothing else happens: the timeout is already cancelled and no
            // failure is reported.
            if (gatt != null) {
                String address = gatt.getDevice().getAddress();
                close(address);
                try {
                    // The old link is closed, then the thread pauses for half a second before
                    // reConnect is called with the same address.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (connectCount <= RECONNECT_COUNT) {
                    reConnect(address);
                    connectCount++;
                } else {
                    // Only these three statuses also raise a BLEException before the failure
                    // callback. Other statuses report the failure alone.
                    if(status==8||status==133||status==62){
                        pensignal.onException(new BLEException("连接失败"));
                    }
                    pensignal.onConnectFailed();
                    curMac = null;
                    queue.clear();
                    queueCommand.clear();
                    gProgressNum = 0;
                    strokeCorrector.clearCache();
                    connectCount = 0;
                }

            }
        }
    };

    private int connectCount = 0;
    private StringBuffer sb = new StringBuffer();

    /**
     * When run, stops the LE scan if an adapter is set and reports a scan-timeout BLEException to
     * the app's scan callback.
     */
    private Runnable bleFindTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (appScanCallBack != null)
                appScanCallBack.onScanFailed(new BLEException("扫描超时"));
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only advertisement records that BLEByteUtil.isToneSmartPen accepts reach the app;
            // all other devices are dropped silently.
            if (appScanCallBack != null && BLEByteUtil.isToneSmartPen(scanRecord))
                appScanCallBack.onScanResult(device, rssi, scanRecord);
        }
    };

    private int serviceCount = 0;

    private Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            // Packets are parsed one at a time in the order they were queued, so stroke state in
            // the parsers is only touched from this thread.
            while (true) {
                try {
                    if (!queue.isEmpty()) {
                        QueueData queueData = queue.poll();
                        if (queueData != null) {
                            // Locks the polled item while its uuid and data are read and parsed.
                            synchronized (queueData) {
                                final UUID uuid = queueData.uuid;
                                final byte[] data = queueData.data;
                                // The UUID picks the parser. A packet whose UUID matches none of
                                // the three is dropped.
                                if (uuid.equals(Constants.STROKE_NOTIFY_CHAR_UUID)) {
                                    splitOnlineData(data);
                                } else if (uuid.equals(Constants.COMMAND_NOTIFY_CHAR_UUID)) {
                                    penNotifyCommand(data);
                                } else if (uuid.equals(Constants.OFFLINE_NOTIFY_CHAR_UUID)) {
                                    splitOfflineData(data);
                                }
                            }
                        }
                    } else {
                        // Sleeps 1 ms when the queue is empty, so the loop does not spin at full
                        // speed.
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                    // An exception from any parser is printed and the loop moves on to the next
                    // packet, so one bad packet cannot stop the worker.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Acts only while bluetoothGatt is set. It then closes the link, clears the gatt and MAC, and
     * reports both a connect failure and code 96. Clearing bluetoothGatt means a second run does
     * nothing.
     */
    private Runnable mConnectTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothGatt != null) {
                String mAddress = bluetoothGatt.getDevice().getAddress();
                close(mAddress);//必须调用BluetoothGatt的close函数已释放连接资源
                bluetoothGatt = null;
                curMac = null;
                pensignal.onConnectFailed();
                pensignal.onWriteCmdResult(96);
            }
        }
    };

    /**
     * Each request-timeout runnable below reports a code that no other runnable uses, so a
     * listener can tell from the code alone which request went unanswered. Each does nothing when
     * no listener is set.
     */
    private Runnable mReqPenNameTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(97);
            }
        }
    };
    private Runnable mSetPenNameTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(98);
            }
        }
    };
    private Runnable mReqPenMacTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(99);
            }
        }
    };
    private Runnable mReqPenFirmwareTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(100);
            }
        }
    };
    private Runnable mReqMCUPenFirmwareTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(128);
            }
        }
    };
    private Runnable mReqPenBatteryTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(101);
            }
        }
    };
    private Runnable mReqPenTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(102);
            }
        }
    };
    private Runnable mSetPenTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(103);
            }
        }
    };
    private Runnable mReqPenAutoOffTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(104);
            }
        }
    };
    private Runnable mSetPenAutoOffTimeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(105);
            }
        }
    };

    /**
     * Factory reset and used-memory timeouts report 126 and 127, which come after the
     * offline-transfer codes set in the constructor.
     */
    private Runnable mSetPenFactoryRstTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(126);
            }
        }
    };
    private Runnable mReqPenUsedMemTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(127);
            }
        }
    };

    private Runnable mReqPenAutoOnModeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(106);
            }
        }
    };
    private Runnable mSetPenAutoOnModeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(107);
            }
        }
    };
    private Runnable mReqPenBeepTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(108);
            }
        }
    };
    private Runnable mSetPenBeepTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(109);
            }
        }
    };
    private Runnable mReqPenSensitivityTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(110);
            }
        }
    };
    private Runnable mSetPenSensitivityTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(111);
            }
        }
    };
    private Runnable mReqPenLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(112);
            }
        }
    };
    /**
     * Code 115 belongs to the pen-type request. The dot-type and LED-enable codes follow below,
     * out of numeric order.
     */
    private Runnable mReqPenTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(115);
            }
        }
    };

    private Runnable mSetPenDotTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(117);
            }
        }
    };

    private Runnable mSetPenEnableLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(119);
            }
        }
    };

    private Runnable mReqPenDataTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable mReqPenEnableLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(118);
            }
        }
    };
    /**
     * Reports 116, for the dot-type request; 117 is the matching set request above.
     */
    private Runnable mReqPenDotTypeTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(116);
            }
        }
    };
    private Runnable mReqPenPressureTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(114);
            }
        }
    };
    /**
     * Reports 113, which lies between the LED request (112) and the pressure request (114).
     * Together with the runnables above, this covers every code from 97 to 128 except 96, which
     * the connect timeout reports.
     */
    private Runnable mSetPenLEDTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pensignal != null) {
                pensignal.onWriteCmdResult(113);
            }
        }
    };

}
