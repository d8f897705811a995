/*
 * Declares the state of a class that takes BLE receive, write and descriptor-write callbacks
 * through the three listener interfaces it implements. The class body holds only fields: a static
 * instance slot and signal, queues for commands and incoming data, many scalar fields for stroke
 * and point tracking, connection and device-type fields, and one Runnable field per pen request
 * timeout. All instance fields start at their Java defaults (0, false, null) until something
 * assigns them.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.UsbController;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The class must supply the callback methods of all three implemented listener interfaces, so an
 * instance can be registered wherever any of those listener types is expected.
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    private static final String TAG = "PenCommAgent";
    private double XDIST_PERUNIT;
    private double YDIST_PERUNIT;
    /**
     * Being static, this field is shared by every instance of the class within one class loader,
     * so at most one object is held here at a time.
     */
    private static PenCommAgent pencommagent;
    private static TQLPenSignal pensignal;
    private BLEScanner bleScanner;//蓝牙扫描对象
    private BluetoothAdapter mBluetoothAdapter;
    private BLEScanner.OnBLEScanListener appScanCallBack;

    /**
     * Static and non-final, so a change made through any instance affects all of them; it starts
     * at 16 when the class loads.
     */
    private static int mPenType = 16;
    /**
     * Evaluated once during class initialisation from the external storage directory, with a
     * trailing slash so a file name can be appended directly.
     */
    private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/";

    private int pointZ;
    private boolean IsStrokeCorrector, IsSplitFiltration, IsSaveLog;
    private StrokeCorrector strokeCorrector;
    private Check check;

    /**
     * A non-static inner class, so every QueueCmd keeps an implicit reference to the enclosing
     * instance; the no-argument constructor leaves all four fields null.
     */
    class QueueCmd {
        String mac;
        String uuidWriteService;
        String uuidWriteCharacteristics;
        byte[] data;

        public QueueCmd(String mac, String uuidWriteService, String uuidWriteCharacteristics, byte[] data) {
            this.mac = mac;
            this.uuidWriteService = uuidWriteService;
            this.uuidWriteCharacteristics = uuidWriteCharacteristics;
            // The array is stored by reference, not copied, so later changes by the caller to the
            // same array are seen through this command.
            this.data = data;
        }
        public QueueCmd() {
        }
    }

    /**
     * ConcurrentLinkedQueue allows offer and poll from different threads without locking; it
     * rejects null elements and poll returns null when it is empty.
     */
    private ConcurrentLinkedQueue<QueueCmd> queueCommand;

    /**
     * Public but non-static, so code outside the class can create one only through an existing
     * instance, as in agent.new QueueData().
     */
    public class QueueData {
        public byte[] data;
        public UUID uuid;
    }

    private ConcurrentLinkedQueue<QueueData> queue;
    private Thread myThread;
    private BLEBluetoothGattPool bleBluetoothGattPool;

    private String curMac;
    private int times;
    private int gOfflineNum;

    /**
     * Primitive fields here start at 0 or false, so any logic reading them before assignment sees
     * those values.
     */
    private int req_step;
    private float gx1, gx2, gx3, gy1, gy2, gy3;
    private float gMUpX, gMUpY;
    private double PENLEN_DISTANCE;
    private int gMPrevCounter, gMCurCounter, gMCounterDiff, gMCounter;
    private int gPID, gxPID, gyPID;
    private int gAbsX, gAbsXT, gPreAbsX, gPreAbsY, gAbsY, gAbsYT;
    private int gSPtCnt, gUCounter;
    private int gAbsXM, gAbsfx, gAbsYM, gPreCX, gPreCY, gAbsfy;
    private int gPreCfx, gPreCfy;
    private int goxa, goxb, goya, goyb;
    private int ANGLEOFFSET;
    private double gAngleOffsetX, gAngleOffsetY;
    private String gPreStatus;
    private int gCurAngle, gInitAngle, gPAngle;
    private byte gPt3Counter;
    private int gPt3Force, gPt3fx, gPt3fy, g2ndAngle, gPt3X, gPt3Y, gPt3Angle;
    private long gPt3TimeLong;
    private boolean gbPenUpGot;
    private int gPenUpPtNo;
    private byte[] g_CompressData;

    /**
     * These arrays stay null until assigned, so indexing them earlier throws NullPointerException.
     */
    private float[] gSPtX;
    private float[] gSPtY;
    private int[] gAngleDiff;
    private boolean gbPt3Remain;
    private int gThresholdAngle;
    private int gThresholdTimes;
    private int gThresholdDist;
    private int gPtPos;
    private float[] pointX123;
    private float[] pointY123;
    private boolean gbUpGot, gbDownGot;
    private int gLongFlyState;
    private int gCurPageID, gCurBookID;
    private int gXYDataFormat;
    private long systemTime, lastUpTime, tmpElementCode;
    private boolean bOID4;
    private double lastDistence, distence;
    /**
     * A boxed Boolean that starts as null rather than false; unboxing it before any assignment
     * throws NullPointerException.
     */
    private Boolean bIsReqAllStatus;

    private Dot[] gFirstDots;
    private boolean[] gbFirstDotsFly;
    private int gFirstDotsCnt, gFirstDotsCheckState;
    private boolean gbFirstDotsUp;
    private int gThresholdUpAngle, color;
    private double gFlyDist;
    private float lastDownX;
    private float lastDownY;
    private boolean isNeedFiveCheck;

    private boolean bAutoRTC;
    private boolean bFirstRTC;
    private long firstTRCdiffTime;

    private boolean isSupBle;
    private SQLiteDatabase db;
    private boolean bIsContinueOffline;
    private boolean gbAbsXYSet;
    boolean bIsInvalid;

    private byte mPenSensitivity;

    private BLEWriteData bleWriteData;

    private int gSID, gOID, gBID;
    private int gxSID, gxOID, gxBID;
    private int gySID, gyOID, gyBID;

    private int CONNECTED_PENTYPE;

    private Dot lastDot;

    private BluetoothGatt bluetoothGatt;

    private int CONNECTED_DEVICE_TYPE;
    private int CONNECTED_BLUETOOTH;
    private int CONNECTED_USB;

    private Application mApplication;
    private PenStatus status;
    private static final int TIME_OUT = 10000;


    private int gProgressNum;
    private UsbController mUsbController;
    /**
     * Same as the other boxed flag: null until set, so it must be assigned before it is used in a
     * boolean test.
     */
    private Boolean bIsStopOffline;
    private UsbController.UsbCallbackListener mUsbCallbackListener;

    private Handler mDelayHandler;
    private OnBLEConnectListener BLEConnectListener;

    private int connectCount;
    /**
     * StringBuffer synchronises its methods, so appends from different threads do not interleave
     * within one call.
     */
    private StringBuffer sb;

    /**
     * Static, so this flag is shared by all instances and keeps its value across them.
     */
    private static boolean firstDot = false;

    private Runnable bleFindTimeOutRunnable;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private int serviceCount;

    private Runnable dataRunnable;

    private SimpleDateFormat format;

    /**
     * Handler.removeCallbacks matches by Runnable identity, so keeping a distinct field for each
     * request lets one pending timeout be removed without affecting the others.
     */
    private Runnable mConnectTimeOutRunnable;
    private Runnable mReqPenNameTimeOutRunnable;
    private Runnable mSetPenNameTimeOutRunnable;
    private Runnable mReqPenMacTimeOutRunnable;
    private Runnable mReqPenFirmwareTimeOutRunnable;
    private Runnable mReqMCUPenFirmwareTimeOutRunnable;
    private Runnable mReqPenBatteryTimeOutRunnable;
    private Runnable mReqPenTimeTimeOutRunnable;
    private Runnable mSetPenTimeTimeOutRunnable;
    private Runnable mReqPenAutoOffTimeTimeOutRunnable;
    private Runnable mSetPenAutoOffTimeTimeOutRunnable;
    private Runnable mSetPenFactoryRstTimeOutRunnable;
    private Runnable mReqPenUsedMemTimeOutRunnable;
    private Runnable mReqPenAutoOnModeTimeOutRunnable;
    private Runnable mSetPenAutoOnModeTimeOutRunnable;
    private Runnable mReqPenBeepTimeOutRunnable;
    private Runnable mSetPenBeepTimeOutRunnable;
    private Runnable mReqPenSensitivityTimeOutRunnable;
    private Runnable mSetPenSensitivityTimeOutRunnable;
    private Runnable mReqPenLEDTimeOutRunnable;
    private Runnable mReqPenTypeTimeOutRunnable;
    private Runnable mSetPenDotTypeTimeOutRunnable;
    private Runnable mSetPenEnableLEDTimeOutRunnable;
    private Runnable mReqPenDataTypeTimeOutRunnable;
    private Runnable mReqPenEnableLEDTimeOutRunnable;
    private Runnable mReqPenDotTypeTimeOutRunnable;
    private Runnable mReqPenPressureTimeOutRunnable;
    private Runnable mSetPenLEDTimeOutRunnable;
    private Runnable mReqPenOffLineDataListTimeOutRunnable;
    private Runnable mStartPenOffLineTransferTimeOutRunnable;
    private Runnable mStopPenOffLineTransferTimeOutRunnable;
    private Runnable mDeleteOfflineDataTimeOutRunnable;
    private Runnable mPauseOfflineDataTransferTimeOutRunnable;
    private Runnable mContinueOfflineDataTransferTimeOutRunnable;
}
