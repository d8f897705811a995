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
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.LogUtils;
import com.midera.tqlpencomm.util.UsbController;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pen Comm Agent
 *
 * The class must supply the callback methods of all three implemented listener interfaces, so an
 * instance can be registered wherever any of those listener types is expected.
 *
 * The constructor is private, so instances can only be created from inside this class. Both
 * transports feed the same parsers, so the stroke and offline state fields below are shared by the
 * USB and BLE paths.
 */
public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    private static final String TAG = "PenCommAgent";
    private double XDIST_PERUNIT = 1.524;
    /**
     * Field initializers run in textual order, so XDIST_PERUNIT is already 1.524 here and both
     * per-unit distances start equal.
     */
    private double YDIST_PERUNIT = XDIST_PERUNIT;
    /**
     * Being static, this field is shared by every instance of the class within one class loader,
     * so at most one object is held here at a time.
     */
    private static PenCommAgent pencommagent;
    /**
     * Static, so it is shared by every instance. onDisconnected and several connect-failure paths
     * call it without a null check, so it has to be set before any connection is attempted.
     *
     * Static, so it is shared across instances; while it is null, offline progress callbacks are
     * skipped.
     *
     * Static and shared by every instance; penNotifyCommand returns before decoding when it is
     * null, so no PenStatus field is updated then.
     *
     * Static, so all instances share one signal object, and getTQLPenSignal can reach it without
     * an instance.
     */
    private static TQLPenSignal pensignal; //回调接口
    private BLEScanner bleScanner;//蓝牙扫描对象
    private BluetoothAdapter mBluetoothAdapter;
    private BLEScanner.OnBLEScanListener appScanCallBack = null;

    /**
     * Static and non-final, so a change made through any instance affects all of them; it starts
     * at 16 when the class loads.
     *
     * Static default pen type, passed to setPenDisTanceAndAngle by the constructor. A USB
     * connection uses 4 instead.
     *
     * Static, so every instance shares it. Only the value 8 or 9 changes anything here: it alters
     * zero-force handling in the 0xA0 offset branch.
     *
     * Static, so it is shared by every instance; the MCU firmware reply adds its model prefix only
     * while this still equals 0x10, and the pen-type reply overwrites it.
     */
    private static int mPenType = Constants.PEN_YX201;
    /**
     * Evaluated once during class initialisation from the external storage directory, with a
     * trailing slash so a file name can be appended directly.
     *
     * Resolved once, at class load, to a TQL folder on external storage.
     */
    private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/";

    private int pointZ;
    // IsStrokeCorrector: 点校正
    // IsSplitFiltration: 点过滤
    // IsSaveLog: 保存sdk日志
    // IsSaveLog: 是否保存dot数据到文件
    /**
     * IsStrokeCorrector: 是否有矫正
     *
     * IsSplitFiltration: Chooses the parser for each 10-byte record: splitFiltration when true, split otherwise.
     */
    private boolean IsStrokeCorrector = true, IsSplitFiltration = true, IsSaveLog = false;
    private StrokeCorrector strokeCorrector = new StrokeCorrector();
    /**
     * 笔画矫正
     */
    private Check check = new Check();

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
    private ConcurrentLinkedQueue<QueueCmd> queueCommand = new ConcurrentLinkedQueue<>(); //命令

    /**
     * Public but non-static, so code outside the class can create one only through an existing
     * instance, as in agent.new QueueData().
     *
     * Pairs a characteristic UUID with its bytes. It is a non-static inner class, so each instance
     * belongs to an enclosing PenCommAgent.
     */
    public class QueueData {
        public byte[] data;
        public UUID uuid;
    }

    /**
     * Holds packets waiting for the worker thread. ConcurrentLinkedQueue lets other threads add
     * while dataRunnable polls, with no extra locking. Disconnects and failures clear it, which
     * drops any packet that has not been parsed yet.
     *
     * Holds raw BLE notifications in arrival order; it is concurrent so one thread can add while
     * another reads.
     */
    private ConcurrentLinkedQueue<QueueData> queue = new ConcurrentLinkedQueue<>();
    private Thread myThread = null;
    private BLEBluetoothGattPool bleBluetoothGattPool;

    private String curMac;
    /**
     * Number of repeats of tmpElementCode in a row, reset to 0 whenever a different code arrives.
     */
    private int times = 0;
    // offlineData
    /**
     * gOfflineNum is the expected total number of offline records, and gProgressNum is the count
     * received so far.
     *
     * Offline record count from the offline-info reply after dividing by 10; set to 0 after a
     * successful delete.
     */
    private int gOfflineNum = 0;

    /**
     * Primitive fields here start at 0 or false, so any logic reading them before assignment sees
     * those values.
     */
    private int req_step = 0;
    // Points kept after splitting the first dots
    /**
     * gx1: gx1/gy1 hold the previous point and gx2/gy2 the latest one; the pen-up extrapolation uses
     * both pairs.
     *
     * gx1: Float positions of the previous (gx1) and current (gx2) accepted points, as integer +
     * fraction/128. gx3 is the candidate point at pen-up.
     *
     * gx2: These receive the first two or three kept points; gx3/gy3 are written only when
     * gbFirstDotsUp is set, otherwise only gx1..gy2 change.
     */
    private float gx1, gx2, gx3, gy1, gy2, gy3;
    /**
     * gMUpX: Pen-up position chosen in float units before it is split back into integer and 1/128 parts.
     */
    private float gMUpX, gMUpY;
    // XY count conversion
    private double PENLEN_DISTANCE = 2.9431;
    private int gMPrevCounter, gMCurCounter, gMCounterDiff, gMCounter;
    private int gPID, gxPID, gyPID;
    /**
     * gAbsX: Base integer X from the last 0xfe subtype 1 packet; 0xfc offsets are always applied to this
     * base, not added onto each other.
     *
     * gAbsX: Integer base X set by the 0xFE base packet. 0xFC offsets are added to this base, not to the
     * previous dot.
     */
    private int gAbsX, gAbsXT, gPreAbsX, gPreAbsY, gAbsY, gAbsYT;
    // gSPtCnt: For split 1st points
    /**
     * gSPtCnt: Number of valid points in gSPtX/gSPtY, from 1 to 4. Index 0 is the oldest point.
     *
     * gSPtCnt: Only 2 (dots 1 and 2 both dropped) or 3 is written here; the isNeedFiveCheck path leaves it
     * unchanged.
     *
     * gSPtCnt: Number of valid entries at the front of gSPtX/gSPtY; the first-dot check sets it to 2 when a
     * dot is dropped and to 3 when all three are kept.
     */
    private int gSPtCnt, gUCounter;
    // gAbsXM: Corrected absolute X
    // gAbsYM: Corrected absolute Y
    /**
     * gAbsXM: Current integer X that goes into the record: the base itself after a 0xfe packet, or the
     * base plus or minus an offset after a 0xfc packet.
     *
     * gAbsXM: Integer X of the current dot, equal to base plus offset. It is rewritten again when a pen-up
     * point is moved back.
     *
     * gAbsfx: Fraction of X in 1/128 units (0..127), added to the integer part as gAbsfx / 128.0f.
     *
     * gAbsfx: Fraction of X in 1/128 units (0..127). The output record carries this raw value, while the
     * unused Dot copy converts it to hundredths.
     *
     * gAbsfx: gAbsfx and gAbsfy hold the fractional parts of gAbsXM and gAbsYM in 1/128 units, the same
     * scale as Dot.fx and Dot.fy; for non-negative input they stay within 0..126.
     *
     * gPreCX: Last good position of a pen-down dot. It replaces any offset that comes out negative.
     *
     * gAbsfy: Fraction of Y in 1/128 units; a 0xfe subtype 1 packet fills only its top two bits, and
     * subtype 2 adds the low five.
     */
    private int gAbsXM, gAbsfx, gAbsYM, gPreCX, gPreCY, gAbsfy;
    private int gPreCfx, gPreCfy;
    private int goxa, goxb, goya, goyb;
    private int ANGLEOFFSET = 180;
    private double gAngleOffsetX, gAngleOffsetY;
    /**
     * Status string of the last record sent. The 0xA0 branch compares it to refuse forced moves
     * after an up.
     */
    private String gPreStatus;
    private int gCurAngle = 0, gInitAngle = 0, gPAngle = 0;
    /**
     * The held third dot, kept back while the next dot decides whether it was a stray. It is sent
     * only once gbPt3Remain becomes true.
     */
    private byte gPt3Counter;
    /**
     * g2ndAngle: Turn at dot 1 between the 0→1 and 1→2 directions, as returned by AngleDifferent; kept in a
     * field so it outlives the call.
     */
    private int gPt3Force, gPt3fx, gPt3fy, g2ndAngle, gPt3X, gPt3Y, gPt3Angle;
    private long gPt3TimeLong;
    /**
     * Set once a stroke has reported "Pen Up", so later zero-force 0x60 and 0xb0 packets do not
     * report it again; a pen-down packet clears it.
     */
    private boolean gbPenUpGot = false;
    /**
     * Counts zero-force points since pen down; the 0xb0 path extrapolates a pen-up point only when
     * this equals 2.
     */
    private int gPenUpPtNo = 0;
    /**
     * Reused output buffer, rewritten for every emitted dot; indexes 0..20 are written, so it must
     * hold at least 21 bytes.
     *
     * Output buffer rewritten for every record at indices 0..20. It still holds the last record
     * when a new pen-down arrives.
     */
    private byte[] g_CompressData = new byte[62];

    /**
     * Need at least four entries, slot i starting as dot i; entries are moved down over dropped
     * dots so slots 0..gSPtCnt-1 hold the survivors. Only these arrays are shifted, never
     * gFirstDots or pointX123.
     */
    private float[] gSPtX = new float[4];
    private float[] gSPtY = new float[4];
    private int[] gAngleDiff = new int[2];
    private boolean gbPt3Remain = false;
    private int gThresholdAngle = 30;
    private int gThresholdTimes = 6;
    private int gThresholdDist = 10;
    /**
     * Index of the current dot within the stroke. 0 is the pen-down, and 1..3 are the dots held in
     * gFirstDots.
     */
    private int gPtPos = 0;
    /**
     * Scratch positions x + fx/128 for dots 0..3, e.g. x=5, fx=64 gives 5.5; not refreshed when
     * dot 0 is snapped, so every later test uses the unsnapped position.
     */
    private float[] pointX123 = new float[5];
    private float[] pointY123 = new float[5];
    private boolean gbUpGot = false, gbDownGot = false;
    /**
     * Set to 1 when the four-point check rejects a very long jump. The pen-up path clears it.
     */
    private int gLongFlyState = 0;
    /**
     * gCurPageID: Page and book both start at -1 before any value is set.
     */
    private int gCurPageID = -1, gCurBookID = -1;
    // XYDataType
    private int gXYDataFormat = 1;
    /**
     * systemTime: Timestamp in milliseconds of the current packet. Pen-down sets it and each 0xFC packet adds
     * its delta.
     *
     * tmpElementCode: Last element code decoded, compared with the next one to count consecutive identical reads
     * in times.
     */
    private long systemTime = 0, lastUpTime = 0, tmpElementCode = 0L;
    /**
     * Passed unchanged to penStrokeDot. It is true for the 0x80, 0xA0 and 0xB0 kinds of frame.
     */
    private boolean bOID4 = false;
    private double lastDistance = 1.0, distance = 1.0;
    /**
     * Boxed flag that the LED and LED-enable replies read together with req_step; when both show a
     * chain in progress, those replies end it, and the LED reply also reports the whole PenStatus.
     */
    private Boolean bIsReqAllStatus = false;

    /**
     * Five slots, each given a new Dot in the constructor, so no slot is ever null. gbFirstDotsFly
     * keeps one flag per slot.
     *
     * Holds the pen-down dot and up to three following dots until they have been checked.
     * gbFirstDotsFly marks the ones that must not be sent.
     *
     * Must hold four non-null dots; only dot 0 may be rewritten.
     *
     * Holds the first three dots of a stroke; the check reads indexes 0 to 2, so all three must be
     * non-null.
     */
    private Dot[] gFirstDots = new Dot[5];
    /**
     * Per-dot drop flags; entries 0..3 are reset at the start of each call, and entry 3 is never
     * set to true.
     *
     * Per-dot stray flags; index 3 is also written, so the array needs at least four slots.
     */
    private boolean[] gbFirstDotsFly = new boolean[5];
    /**
     * gFirstDotsCheckState: 0 means still buffering, so nothing is sent; 1 means send the buffer now; 2 means the buffer
     * has already gone out for this stroke.
     */
    private int gFirstDotsCnt = 0, gFirstDotsCheckState = 0;
    private boolean gbFirstDotsUp = false;
    /**
     * gThresholdUpAngle: Lower bound on the turn at the second duplicate point; at or above it, the corrected start
     * is pinned to that point.
     *
     * color: Taken from the high nibble of byte 1 in 0xfe subtype 1 packets; within split it is only
     * logged, and the record's colour byte comes from lpPenTipColor instead.
     *
     * color: Taken from the high nibble of byte 1 of a 0xFE subtype-1 packet.
     */
    private int gThresholdUpAngle = 65, color;
    /**
     * Ratio threshold: every cross distance must exceed gFlyDist times both D01 and D23 to trigger
     * isNeedFiveCheck.
     */
    private double gFlyDist = 8.0;
    private float lastDownX = 0.0F;
    private float lastDownY = 0.0F;
    /**
     * Only ever set to true here, never cleared, so it stays set until reset elsewhere.
     */
    private boolean isNeedFiveCheck = false;

    private boolean bAutoRTC = true;
    /**
     * bFirstRTC is cleared by the time reply that computes the offset, so later time replies leave
     * firstTRCdiffTime unchanged; bAutoRTC must also be true for that computation to run.
     */
    private boolean bFirstRTC = true;
    /**
     * Phone clock minus pen clock in milliseconds, computed once from the first time reply taken
     * while bFirstRTC and bAutoRTC are both set.
     */
    private long firstTRCdiffTime = 0L;

    private boolean isSupBle = true;
    private SQLiteDatabase db;
    /**
     * Chooses which callback the upload-status reply fires; both the upload-status and
     * continue-status replies set it back to false.
     */
    private boolean bIsContinueOffline = false; //是否离线续传
    /**
     * Cleared by each 0xA0 base packet, so that the first offset after it copies the base into
     * gPreAbsX/gPreAbsY.
     */
    private boolean gbAbsXYSet = false;
    /**
     * Set from bit 0x08 of byte 2 in the 0xa0 packet forms; split itself does not read it.
     */
    boolean bIsInvalid = false;

    /**
     * Starts at 2 until a value is set.
     */
    private byte mPenSensitivity = 2;

    private BLEWriteData bleWriteData;

    private int gSID, gOID, gBID;
    private int gxSID, gxOID, gxBID;
    private int gySID, gyOID, gyBID;

    /**
     * CONNECTED_DEVICE_TYPE takes CONNECTED_BLUETOOTH (0) or CONNECTED_USB (1). Every failure and
     * disconnect path puts it back to -1.
     */
    private int CONNECTED_PENTYPE = -1;

    private Dot lastDot = null;

    private BluetoothGatt bluetoothGatt;

    /**
     * Compared against CONNECTED_BLUETOOTH and CONNECTED_USB to choose the transport in
     * sendCommand.
     */
    private int CONNECTED_DEVICE_TYPE = -1;
    private int CONNECTED_BLUETOOTH = 0;
    private int CONNECTED_USB = 1;

    private Application mApplication;
    /**
     * Aggregate of everything the pen has reported, updated in place; it must be non-null before
     * packets arrive, since most cases write to it.
     */
    private PenStatus status = new PenStatus();
    private static final int TIME_OUT = 10000;

    /**
     * Reset to 0 on every disconnect and connect failure.
     *
     * Set to 0 when an offline upload starts successfully.
     */
    private int gProgressNum = 0;
    private UsbController mUsbController;
    /**
     * 判断离线传输是否停止
     *
     * Set to false when an upload starts successfully and to true when the end-of-offline packet
     * arrives, whatever its result.
     */
    private Boolean bIsStopOffline = false;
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
            setPenDisTanceAndAngle(Constants.PEN_TQ01);
            if (pensignal != null) {
                pensignal.onConnected();
                // A USB connection always reports this fixed pen type string.
                pensignal.onReceivePenType(Constants.NAME_TQ01);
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
     * The no-arg Handler binds to the Looper of the thread that builds this object, so
     * construction must happen on a thread with a Looper. The connect timeout is also cancelled
     * through this handler.
     *
     * Holds the request timeouts below and the one-second delayed finish callbacks; it must be
     * non-null, because every reply case uses it.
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
    /**
     * Receives the BLE connection lifecycle. Every callback except onServicesDiscovered first
     * cancels mConnectTimeOutRunnable, so the timeout only fires if no lifecycle callback comes
     * back in time.
     */
    private OnBLEConnectListener bleConnectListener = new OnBLEConnectListener() {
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
                queue.clear();
                gProgressNum = 0;
                strokeCorrector.clearCache();
                connectCount = 0;
                queueCommand.clear();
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
                    CONNECTED_DEVICE_TYPE = -1;
                }

            }
        }
    };

    private int connectCount = 0;
    //保存文件
    /**
     * StringBuffer synchronises its methods, so appends from different threads do not interleave
     * within one call.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * Static, so this flag is shared by all instances and keeps its value across them.
     *
     * Only read here, in the offline upload-status log line.
     */
    private static boolean firstDot = false; //判断收的是否是第一个点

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

    // other
    /**
     * Used only to parse the fixed reference moment that TRC pen-down times are measured from.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Handler.removeCallbacks matches by Runnable identity, so keeping a distinct field for each
     * request lets one pending timeout be removed without affecting the others.
     *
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
     *
     * Each of these timeouts is removed only by its own reply case, so a reply that is dropped
     * early (for example, by a failed hasLength check) leaves its timeout pending.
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
    private Runnable mReqPenOffLineDataListTimeOutRunnable;
    private Runnable mStartPenOffLineTransferTimeOutRunnable;
    private Runnable mStopPenOffLineTransferTimeOutRunnable;
    private Runnable mDeleteOfflineDataTimeOutRunnable;
    private Runnable mPauseOfflineDataTransferTimeOutRunnable;
    private Runnable mContinueOfflineDataTransferTimeOutRunnable;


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
        initUsbSDK(mApplication.getApplicationContext(), Constants.VENDOR_ID, Constants.PRODUCT_ID);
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

    /*
     * Connects a pen over either Bluetooth LE or USB and frames outgoing commands for the link that
     * CONNECTED_DEVICE_TYPE selects. GetInstance creates one shared instance and also gives the
     * application context to BLEFileUtil. onReceiveData pushes incoming BLE characteristic values into
     * a concurrent queue of QueueData. Offline and online payloads are cut into 10-byte records; each
     * record is optionally hex-logged to a dated file, then parsed by split or by splitFiltration
     * depending on IsSplitFiltration. Instance fields hold the per-model pen length and angle offset,
     * the XY data format and the offline progress counters.
     */
    /**
     * Lazily creates the single instance with double-checked locking on a string literal. Only the
     * first caller's Application sets BLEFileUtil.mContext; once the instance exists, the app
     * argument is ignored.
     */
    public static PenCommAgent GetInstance(Application app) {
        if (pencommagent == null) {
            synchronized ("PenCommAgent") {
                if (pencommagent == null) {
                    pencommagent = new PenCommAgent(app);
                    BLEFileUtil.mContext = app.getApplicationContext();
                }
            }
        }
        return pencommagent;
    }


    /**
     * Must run before connectUsbDevice, because that method does nothing while mUsbController is
     * null.
     */
    private void initUsbSDK(Context mContext, int vid, int pid) {
        mUsbController = UsbController.getInstance(mContext);
        mUsbController.setUsbCallbackListener(mUsbCallbackListener);
    }


    /**
     * Looks up a device by vendor and product id. If no device matches, it only logs and makes no
     * connection attempt.
     */
    public void connectUsbDevice(int vid, int pid) {
        if (mUsbController != null) {
            UsbDevice usbDevice = mUsbController.findUsbDevice(vid, pid);
            if (usbDevice != null) {
                LogUtils.i("initUsbSDK: usbDevice != null");
                mUsbController.connectUsbDevice(usbDevice);
            } else {
                LogUtils.i("initUsbSDK: usbDevice == null");
            }
        }
    }


    public void connectUsbDevice() {
        // The default id pair used by the no-argument overload.
        connectUsbDevice(Constants.VENDOR_ID, Constants.PRODUCT_ID);
    }


    /**
     * Posts messages 0, 1 and 2 to mDelayHandler from a background thread, with 100 ms sleeps in
     * between. The handler therefore receives them in that order and spaced apart rather than back
     * to back.
     */
    private void sendFirstCommand() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mDelayHandler.sendEmptyMessage(0);
                    Thread.sleep(100);

                    mDelayHandler.sendEmptyMessage(1);
                    Thread.sleep(100);
                    mDelayHandler.sendEmptyMessage(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Routes a raw command by CONNECTED_DEVICE_TYPE. Over BLE it is written to characteristic f102
     * of service f100 on curMac; over USB it is wrapped in a 64-byte report. If the type matches
     * neither constant, the command is silently dropped.
     */
    private void sendCommand(byte[] commands) {
        Log.i("PenCommAgent", "sendCommand: " + CONNECTED_DEVICE_TYPE + "," + CONNECTED_BLUETOOTH + "," + CONNECTED_USB);
        if (CONNECTED_DEVICE_TYPE == CONNECTED_BLUETOOTH) {
            writeData(curMac, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_WRITE_CHAR_UUID, commands);
            Log.i("PenCommAgent", "sendCommand: bluetooth//");
        } else if (CONNECTED_DEVICE_TYPE == CONNECTED_USB) {
            Log.i("PenCommAgent", "sendCommand: usb//");
            writeDataToLinePen(commands);
        }
    }


    /**
     * 请求笔的MCU唯一码
     */
    public void getPenMcuUniqueCode() {
        bIsReqAllStatus = false;
        readPenMcuUniqueCode();
    }


    private void readPenMcuUniqueCode() {
        BLELogUtil.d("PenCommAgent", "readPenMcuUniqueCode ...");
        // A three-byte command ending in 0xFF, the same shape as the heartbeat built in
        // startHeartBeat.
        byte[] command = {Constants.CMD_READ_MCU_UINQUE_CODE, 0x01, (byte) 0xFF};
        sendCommand(command);
    }


    /**
     * 发送数据给笔
     */
    private void writeDataToLinePen(byte[] commands) {
        // The report is always 64 bytes: bytes 0 and 1 are the 0xCF 0x03 header, the command
        // starts at index 2 and the rest stays zero. For example, {0x90, 0x01, 0xFF} fills indices
        // 2 to 4. A command longer than 62 bytes throws ArrayIndexOutOfBoundsException.
        byte[] send = new byte[64];
        send[0] = (byte) 0xCF;
        send[1] = 0x03;
        for (int i = 0; i < commands.length; i++) {
            send[i + 2] = commands[i];
        }
        if (mUsbController != null) {
            mUsbController.sendCommand(send);
        }
    }


    /**
     * Builds the same 64-byte framed report as writeDataToLinePen around a three-byte command and
     * passes it to UsbController.startHeartbeat. Nothing is sent if USB was never initialised.
     */
    private void startHeartBeat() {
        byte[] heartbeat = new byte[]{Constants.CMD_WRITE_PEN_HEARTBEAT, 0x01, (byte) 0xFF};
        byte[] report = new byte[64];
        report[0] = (byte) 0xCF;
        report[1] = 0x03;
        for (int i = 0; i < heartbeat.length; i++) {
            report[i + 2] = heartbeat[i];
        }
        if (mUsbController != null) {
            mUsbController.startHeartbeat(report);
        }
    }


    private void initPool() {
        bleBluetoothGattPool = new BLEBluetoothGattPool();
    }


    private static boolean checkSDK() {
        // True on API level 21 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }



    /**
     * 设置xy数据格式
     */
    private void setXYDataFormat(int nXYDataFormat) {
        BLELogUtil.d("PenCommAgent", "------setXYDataFormat-----");
        gXYDataFormat = nXYDataFormat;
    }


    // 按笔型号设置笔长和角度偏移
    private void setPenDisTanceAndAngle(int nValue) {
        // Maps a pen model code to the pen length and angle offset. Codes 0 and 3 get 3.3641 and
        // 17. Codes 1, 2, 4 and any unlisted code get 2.9431 and 180. Code 16 gets 2.5 and 180,
        // and codes 8 and 11 get 2.8 and 180.
        switch (nValue) {
            case Constants.PEN_T101:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case Constants.PEN_T111:
            case Constants.PEN_T112:
            case Constants.PEN_TQ01: {
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            }
            case Constants.PEN_T101A: {
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            }

            case Constants.PEN_YX201: {
                PENLEN_DISTANCE = 2.5;
                ANGLEOFFSET = 180;
                break;
            }
            case Constants.PEN_130_T41A:
            case Constants.PEN_130_T31: {
                PENLEN_DISTANCE = 2.8;
                ANGLEOFFSET = 180;
                break;
            }
            default: {
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            }
        }
    }



    /**
     * BLE收到数据的回调，数据放入队列
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        UUID uuidReceive = characteristic.getUuid();
        byte[] data = characteristic.getValue();
        Log.i("PenCommAgent", "onReceiveData: length=" + data.length);
        QueueData queueData = new QueueData();
        queueData.uuid = uuidReceive;
        queueData.data = data;
        // Only enqueues; parsing happens wherever the queue is drained, so this callback does no
        // parsing itself.
        queue.add(queueData);
    }



    /**
     * Each 10 bytes is one record. Progress is reported only when pensignal is set and gOfflineNum
     * is positive, which keeps the division meaningful. gProgressNum accumulates records, so 50 of
     * 200 expected gives 25. A result of 0 is raised to 1, so the first report is never 0%.
     */
    private synchronized void splitOfflineData(byte[] data) {
        int len = data.length;
        Log.i("PenCommAgent", "splitOfflineData length=" + len + ",gProgressNum=" + gProgressNum + ",gOfflineNum=" + gOfflineNum);
        try {
            // A payload whose length is not a multiple of 10 is rejected whole and only logged,
            // and progress does not advance.
            if (len % 10 == 0) {
                if (null != pensignal && gOfflineNum > 0) {
                    gProgressNum += len / 10;
                    int progress = (int) ((float) gProgressNum / (float) gOfflineNum * 100);
                    if (progress <= 0) {
                        progress = 1;
                    }
                    pensignal.onReceiveOfflineProgress(progress);
                }

                for (int i = 0; i < len / 10; i++) {
                    byte[] receive = new byte[10];
                    System.arraycopy(data, i * 10, receive, 0, 10);

                    saveLog(receive, false);
                    if (IsSplitFiltration) {
                        splitFiltration(receive, false);
                    } else {
                        split(receive, false);
                    }
                }
            } else {
                Log.e("PenCommAgent", "splitOfflineData: error data");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Splits records like splitOfflineData but tracks no progress, and drops a bad-length payload
     * without logging it. In both methods an exception while parsing is printed and swallowed,
     * which also stops the remaining records of that payload.
     */
    private synchronized void splitOnlineData(byte[] data) throws Exception {
        int len = data.length;
        try {
            if (len % 10 == 0) {
                for (int i = 0; i < len / 10; i++) {
                    byte[] receive = new byte[10];
                    System.arraycopy(data, i * 10, receive, 0, 10);

                    saveLog(receive, true);
                    if (IsSplitFiltration) {
                        splitFiltration(receive, true);
                    } else {
                        split(receive, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When IsSaveLog is on, writes one line of ten space-separated hex bytes per record. The file
     * name is the first ten characters of the formatted time plus dataOnline.txt or
     * dataOffline.txt. Bytes are not zero-padded, so 0x05 is written as "5". Both callers are
     * synchronized on this instance, so the shared sb is never reused concurrently.
     */
    private void saveLog(byte[] data, boolean bool) {
        if (IsSaveLog) {
            String timeInSaveFileName = format.format(new Date(System.currentTimeMillis())).substring(0, 10);
            if (bool) {
                timeInSaveFileName += "dataOnline.txt";
            } else {
                timeInSaveFileName += "dataOffline.txt";
            }

                sb.delete(0, sb.length());
                String bstr01 = Integer.toHexString(data[0] & 0xFF);
                String bstr02 = Integer.toHexString(data[1] & 0xFF);
                String bstr03 = Integer.toHexString(data[2] & 0xFF);
                String bstr04 = Integer.toHexString(data[3] & 0xFF);
                String bstr05 = Integer.toHexString(data[4] & 0xFF);
                String bstr06 = Integer.toHexString(data[5] & 0xFF);
                String bstr07 = Integer.toHexString(data[6] & 0xFF);
                String bstr08 = Integer.toHexString(data[7] & 0xFF);
                String bstr09 = Integer.toHexString(data[8] & 0xFF);
                String bstr010 = Integer.toHexString(data[9] & 0xFF);

                sb.append(bstr01).append(" ").append(bstr02).append(" ").append(bstr03)
                        .append(" ").append(bstr04).append(" ")
                        .append(bstr05).append(" ").append(bstr06).append(" ")
                        .append(bstr07).append(" ").append(bstr08).append(" ")
                        .append(bstr09).append(" ").append(bstr010);

                BLEFileUtil.writeTxtToFile(sb.toString(), path, timeInSaveFileName);
        }
    }

    /*
     * Decodes pen packets into dot records: split reads byte 0 as a message type, updates coordinate,
     * page-address and time fields that persist between calls, and when a packet is judged valid packs
     * one 21-byte record and passes it to penStrokeDot. A 0xfe subtype 1 packet sets the base position
     * and page address, and a 0xfe subtype 2 packet starts a stroke with a time stamp. 0xfc packets
     * then give signed offsets from that base plus time steps, so they rely on the earlier 0xfe
     * packets. The method is synchronized because all of this state lives in shared fields.
     */
    /**
     * Dot message analysis
     */
    private synchronized void split(byte[] lpData, boolean bCompat) {

        Log.i("PenCommAgent", "split: " + BLEByteUtil.bytesToHexString(lpData));

        boolean bValidate = false;
        short nForce = 0;
        short nPressure = 0;
        byte lpPenTipColor = 0;
        String status = "";
        // Any type other than 0xfe or 0xfc leaves bValidate false, so nothing is emitted; the
        // branches that are handled read up to lpData[9], so those packets need at least 10 bytes.
        int lpMessageType = lpData[0] & 0xff;
        if (lpMessageType == 0xfe) // Coordinates and System Time Information Message (System Time Offset + Absolute Coordinates)
        {
            int lpSubType = lpData[1] & 0x0f;
            if (lpSubType == 0x01) {
                color = (lpData[1] & 0xf0) >> 4;
                Log.i("PenCommAgent", "lpDcata[1]=" + lpData[1] + ",color=" + color);
                if ((lpData[2] & 0xf0) == 0x60) {
                    bOID4 = false;
                    // X takes 14 bits: the low 6 bits of byte 4 shifted up, plus byte 5. For
                    // example, bytes 0x12 and 0x34 give 0x1234 = 4660.
                    gAbsX = ((lpData[4] & 0x3f) << 8) + (lpData[5] & 0xFF);
                    gAbsfx = (lpData[6] & 0xFE) >> 1;
                    // Y takes byte 8 shifted left by 6, plus the top 6 bits of byte 9; the low 2
                    // bits of byte 9 start the Y fraction.
                    gAbsY = ((lpData[8] & 0xff) << 6) + ((lpData[9] & 0xFC) >> 2);
                    gAbsfy = (lpData[9] & 0x03) << 5;

                    gAbsXM = gAbsX;
                    gAbsYM = gAbsY;
                    // A position packet alone is never emitted; it waits for the subtype 2 packet
                    // that carries force and time.
                    bValidate = false;
                } else if ((lpData[2] & 0xf0) == 0x40) {
                    bOID4 = false;
                    bValidate = true;
                } else if ((lpData[2] & 0xf0) == 0x80) {
                    bOID4 = true;
                    bValidate = true;
                } else if ((lpData[2] & 0xf0) == 0xa0) {
                    bOID4 = true;
                    if ((lpData[2] & 0x08) == 0x08) {
                        bIsInvalid = true;
                    } else {
                        bIsInvalid = false;
                    }

                    gxSID = (lpData[3] & 0x40) >> 6;
                    gySID = (lpData[6] & 0x01);

                    gxOID = (lpData[3] & 0x3C) >> 2;
                    gyOID = (lpData[7] & 0xF0) >> 4;

                    // Four-bit halves combine into 0..255. For example, gyOID 3 and gxOID 5 give
                    // 53.
                    gOID = gyOID * 16 + gxOID;
                    gSID = gySID * 2 + gxSID;

                    // The SID picks the bit layout: SID 0 to 2 use 5+5 bits of BID and a 9-bit
                    // coordinate, while SID 3 uses 2+2 bits of BID and a 12-bit coordinate.
                    if (gSID == 0 || gSID == 1 || gSID == 2) {
                        gxBID = ((lpData[3] & 0x03) << 3) + ((lpData[4] & 0xE0) >> 5);
                        gyBID = ((lpData[7] & 0x0F) << 1) + ((lpData[8] & 0x80) >> 7);
                        gxPID = (lpData[4] & 0x1E) >> 1;
                        gyPID = (lpData[8] & 0x78) >> 3;
                        gBID = gyBID * 32 + gxBID;
                        gPID = gyPID * 16 + gxPID;

                        gAbsX = ((lpData[4] & 0x01) << 8) + (lpData[5] & 0xFF);
                        gAbsY = ((lpData[8] & 0x07) << 6) + ((lpData[9] & 0xFC) >> 2);

                    } else if (gSID == 3) {
                        gxBID = (lpData[3] & 0x03);
                        gyBID = (lpData[7] & 0x0C) >> 2;
                        gxPID = (lpData[4] & 0xF0) >> 4;
                        gyPID = ((lpData[7] & 0x03) << 2) + ((lpData[8] & 0xC0) >> 6);
                        gBID = gyBID * 4 + gxBID;
                        gPID = gyPID * 16 + gxPID;

                        gAbsX = ((lpData[4] & 0x0f) << 8) + (lpData[5] & 0xFF);
                        gAbsY = ((lpData[8] & 0x3f) << 6) + ((lpData[9] & 0xFC) >> 2);
                    }
                    gAbsfx = (lpData[6] & 0xFE) >> 1;
                    gAbsfy = (lpData[9] & 0x03) << 5;

                    gAbsXM = gAbsX;
                    gAbsYM = gAbsY;
                    bValidate = false;
                } else {
                    bValidate = true;
                }
            } else if (lpSubType == 0x02) {
                // Adds bits 7..3 of byte 2 (0..31) to the two high bits set earlier, which
                // completes the 7-bit fraction. For example, 64 + (0x28 >> 3) = 69.
                gAbsfy += (lpData[2] & 0xF8) >> 3;
                nPressure = (short) (((lpData[2] & 0x07) << 6) + ((lpData[3] & 0xFC) >> 2));
                nForce = (short) (((lpData[3] & 0x03) << 8) + (lpData[4] & 0xFF));
                lpPenTipColor = lpData[5];
                gbPenUpGot = false;
                gPenUpPtNo = 0;

                // In compat mode the time is the local clock minus a fixed reference instant
                // parsed with format; if the parse fails, systemTime keeps the current clock
                // value.
                if (bCompat) {
                    try {
                        systemTime = System.currentTimeMillis();
                        Date date = format.parse("2010-01-01 00:00:00");
                        systemTime -= date.getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Bytes 6..9 form a little-endian 32-bit count of seconds. For example, 10 00
                    // 00 00 gives 16, which becomes 16000 ms plus firstTRCdiffTime.
                    systemTime = ((lpData[6] & 0xff) + ((lpData[7] << 8) & 0xff00) + ((lpData[8] << 16) & 0xff0000) + ((lpData[9] << 24) & 0xff000000));
                    systemTime = systemTime * 1000 + firstTRCdiffTime;
                    // Keeps a new stroke at least 8 ms after the last time seen from a 0xfc
                    // packet, so stroke times never go backwards.
                    if (systemTime <= lastUpTime) {
                        systemTime = lastUpTime + 8;
                    }
                }
                status = "Pen Down";
                bValidate = true;
            }
        } else if (lpMessageType == 0xfc) // System Time Offset + Coordinate Decremental Value Information Message
        {
            bValidate = true;
            // An unsigned delta, so 0xF0 steps time forward by 240 ms and 0x10 by 16 ms.
            int nDiffTime = lpData[1] & 0xff;
            systemTime += nDiffTime;
            if (!bCompat) {
                // Records the latest stroke time, which the next pen-down packet is compared
                // against.
                lastUpTime = systemTime;
            }

            if ((lpData[2] & 0xf0) == 0x60) {
                bOID4 = false;
                // Bit 0x04 is the sign, and the magnitude is 8 bits: the low 2 bits of byte 2 and
                // the top 6 of byte 3. For example, byte 2 0x65 and byte 3 0x08 give 64 + 2 = 66,
                // so gAbsXM = gAbsX + 66.
                if ((lpData[2] & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2);
                } else if ((lpData[2] & 0x04) == 0x00) {
                    gAbsXM = gAbsX - (((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2));
                }

                gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xF8) >> 3);
                if ((lpData[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2);
                } else if ((lpData[4] & 0x04) == 0x00) {
                    gAbsYM = gAbsY - (((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2));
                }
                gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xF8) >> 3);

                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
                lpPenTipColor = lpData[9];

                // Only the first zero-force point is reported as "Pen Up"; later ones keep an
                // empty status, so no point field changes, though the record is still sent because
                // bValidate is already true.
                if (nForce == 0 && !gbPenUpGot) {
                    gbPenUpGot = true;
                    status = "Pen Up";
                } else if (nForce != 0) {
                    status = "Pen Move";
                }
            } else if ((lpData[2] & 0xf0) == 0x70) {
                bOID4 = false;
                lpPenTipColor = lpData[9];
                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
            } else if ((lpData[2] & 0xf0) == 0x40) {
                bOID4 = false;
            } else if ((lpData[2] & 0xf0) == 0x80) {
                bOID4 = true;
            } else if ((lpData[2] & 0xf0) == 0xa0) {
                bOID4 = true;
                if ((lpData[2] & 0x08) == 0x08) {
                    bIsInvalid = true;
                } else {
                    bIsInvalid = false;
                }

                if ((lpData[2] & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2);
                } else if ((lpData[2] & 0x04) == 0x00) {
                    gAbsXM = gAbsX - (((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xFC) >> 2));
                }
                gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xF8) >> 3);
                if ((lpData[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2);
                } else if ((lpData[4] & 0x04) == 0x00) {
                    gAbsYM = gAbsY - (((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xFC) >> 2));
                }
                gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xF8) >> 3);

                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));
                lpPenTipColor = lpData[9];

                Log.i("PenCommAgent", "-------1111 bValidate-------true=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                // Unlike the 0x60 form, every zero-force point here is reported as "Pen Up" and
                // counted in gPenUpPtNo.
                if (nForce == 0) {
                    gbPenUpGot = true;
                    status = "Pen Up";
                    gPenUpPtNo++;
                } else {
                    status = "Pen Move";
                }
            } else if ((lpData[2] & 0xf0) == 0xb0) {
                bOID4 = true;
                lpPenTipColor = lpData[9];
                nPressure = (short) (((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xFC) >> 2));
                nForce = (short) (((lpData[7] & 0x03) << 8) + (lpData[8] & 0xFF));

                Log.i("PenCommAgent", "-------2222 bValidate-------false=====Force=====" + nForce + ",gbPenUpGot=========" + gbPenUpGot);
                if (nForce == 0) {
                    // Outside the extrapolation case, 0xb0 packets are never emitted.
                    if (!gbPenUpGot && gPenUpPtNo == 2) {
                        gbPenUpGot = true;
                        status = "Pen Up";

                        // Extrapolate the pen-up point from the last two points
                        gMUpX = gx2 + gx2 - gx1;
                        gMUpY = gy2 + gy2 - gy1;
                        // The estimate is split into an integer part and hundredths, and the
                        // hundredths become 1/128 units. For example, gx1 10.5 and gx2 11.0 give
                        // 11.5, then 1150, so gAbsXM = 11 and gAbsfx = 50 * 128 / 100 = 64.
                        int nPenUpEstimateX = (int) (gMUpX * 100);
                        gAbsXM = nPenUpEstimateX / 100;
                        gAbsfx = (nPenUpEstimateX % 100) * 128 / 100;

                        int nPenUpEstimateY = (int) (gMUpY * 100);
                        gAbsYM = nPenUpEstimateY / 100;
                        gAbsfy = (nPenUpEstimateY % 100) * 128 / 100;
                        bValidate = true;
                    } else {
                        gPenUpPtNo++;
                        bValidate = false;
                    }
                } else {
                    bValidate = false;
                }
            }
        }
        Log.i("PenCommAgent", "-------bValidate-------" + bValidate + "=====Force=====" + nForce + ",bOID4=========" + bOID4);
        if (bValidate) {
            // Pen Down sets both the previous and latest points to the same spot, so the first
            // move has a valid previous point.
            switch (status) {
                case "Pen Down":
                    gx2 = gAbsXM + gAbsfx / 128.0f;
                    gy2 = gAbsYM + gAbsfy / 128.0f;
                    gx1 = gx2;
                    gy1 = gy2;
                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + gAbsfx / 128.0f;
                    gy2 = gAbsYM + gAbsfy / 128.0f;
                    break;
                case "Pen Up":
                    Log.i("PenCommAgent", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    // A pen-up point of 0,0 leaves gx3/gy3 unchanged.
                    if (gAbsXM != 0 || gAbsYM != 0) {
                        gx3 = gAbsXM + gAbsfx / 128.0f;
                        gy3 = gAbsYM + gAbsfy / 128.0f;
                    }
                    break;
            }

            // systemTime is split into whole seconds and a 0..999 millisecond part, as long as it
            // is not negative.
            int penDownTimeMs = (int) (systemTime % 1000);
            long penDownTimeSecond = systemTime / 1000;

            // SID and BID are packed into one number and sent as a high byte and a low byte. For
            // example, SID 2 and BID 5 give 2053, so byte 1 is 8 and byte 3 is 5.
            int section = gSID * 1024 + gBID;
            g_CompressData[0] = lpPenTipColor;  // Pen tip color
            g_CompressData[1] = (byte) (section / 256);                // section&blockaddress
            g_CompressData[2] = (byte) (gOID);          // ownerID
            g_CompressData[3] = (byte) (section % 256);
            g_CompressData[4] = (byte) (gPID);        // Paper address
            // Coordinates, force and pressure are stored low byte first; force has 10 bits and
            // pressure 9 bits, so each fits in two bytes.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);                               //             X absolute
            g_CompressData[7] = (byte) gAbsfx;
            g_CompressData[8] = (byte) (gAbsYM % 256);                            //             Y absolute
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) (gAbsfy);

            g_CompressData[11] = (byte) (((nForce % 256)));                    //             Pen Pressure(Force)
            g_CompressData[12] = (byte) (nForce / 256);

            // The seconds are written as four little-endian bytes, so only the low 32 bits are
            // kept.
            g_CompressData[13] = (byte) (penDownTimeSecond % 256);         // Pen Down Time Second
            g_CompressData[14] = (byte) ((penDownTimeSecond / 256) % 256);
            g_CompressData[15] = (byte) ((penDownTimeSecond / 256 / 256) % 256);
            g_CompressData[16] = (byte) ((penDownTimeSecond / 256 / 256 / 256) % 256);

            g_CompressData[17] = (byte) (penDownTimeMs % 256);                // Pen Down Time Mili Second 0~999ms
            g_CompressData[18] = (byte) (penDownTimeMs / 256);
            g_CompressData[19] = (byte) (nPressure % 256);
            g_CompressData[20] = (byte) (nPressure / 256);
            Log.i("PenCommAgent", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
            // bOID4 is passed with the record, since it tells the 0x80/0xa0/0xb0 forms apart from
            // the others.
            this.penStrokeDot(g_CompressData, bCompat, bOID4);
        }
    }

    /*
     * Turns the pen's raw packets into stroke dots, drops stray "flying" samples, and sends each dot
     * it keeps to penStrokeDot as a 21-byte little-endian record. A 0xFE packet either sets an
     * absolute base position with its page ids (subtype 1) or starts a stroke (subtype 2). A 0xFC
     * packet carries a signed offset from that base, or a pen lift. Fields carry state from one call
     * to the next: the base coordinates, a window of up to four float points, a buffer for the first
     * dots of a stroke, and one held-back dot. Packets must arrive in stream order, with a base packet
     * before its offsets and a pen-down before its moves.
     */
	/**
	 * Decodes one packet, updates the stroke state and sends zero or more records. isTRC selects a
	 * timestamp from the phone clock rather than from the packet's RTC field. Any early return
	 * drops the current packet without sending it.
	 */
    private void splitFiltration(byte[] outdata, Boolean isTRC)
	{
		// Every field is read and written here, so the instance lock keeps packets from
		// interleaving.
		synchronized (this)
		{
			Log.i("PenCommAgent", "splitFiltration: ");
			Boolean bValidate = false;
			byte dataCount = 0;
			short force = 0;
			short angle = 0;

			Dot tmpDot = new Dot();

			int datatype = outdata[0] & 0xFF;
			String retStr = "";
			if (datatype == 0xFC)
			{
				// Byte 1 of a 0xFC packet is an unsigned time delta (0..255 ms) added to the
				// clock that pen-down started.
				int tmpSystemTime = outdata[1] & 0xFF;
				systemTime += tmpSystemTime;
				if (!isTRC)
				{
					// Remembered so that the next RTC-timed pen-down can be pushed after this
					// packet's time.
					lastUpTime = systemTime;
				}
				// Offset frame. Bit 0x04 is the sign and the magnitude has 8 bits. Example:
				// byte2=0x65, byte3=0x08 gives sign + and magnitude (1<<6)+2=66, so gAbsXM =
				// gAbsX+66.
				if ((outdata[2] & 0xF0) == 0x60)
				{
					bOID4 = false;
					if ((outdata[2] & 0x04) == 0x04)
					{
						gAbsXM = gAbsX + ((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2);
					}
					else if ((outdata[2] & 0x04) == 0x00)
					{
						gAbsXM = gAbsX - (((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2));
					}

					// 7-bit fraction made of the low 2 bits of byte 3 and the top 5 bits of byte
					// 4.
					gAbsfx = ((outdata[3] & 0x03) << 5) + ((outdata[4] & 0xF8) >> 3);
					if ((outdata[4] & 0x04) == 0x04)
					{
						gAbsYM = gAbsY + ((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2);
					}
					else if ((outdata[4] & 0x04) == 0x00)
					{
						gAbsYM = gAbsY - (((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2));
					}

					gAbsfy = ((outdata[5] & 0x03) << 5) + ((outdata[6] & 0xF8) >> 3);
					// Angle has 9 bits (0..511) and force has 10 bits (0..1023), spread over bytes
					// 6-8.
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));

					dataCount = outdata[9];
					//Check if Pen is down
					if (force != 0)
					{
						bValidate = true;
						gPreCX = gAbsXM;
						gPreCY = gAbsYM;
						gPreCfx = gAbsfx;
						gPreCfy = gAbsfy;
						retStr = "Pen Move";
					}
					else
					{
						// Only the first zero-force packet after a down becomes a Pen Up. Later
						// ones leave bValidate false and are dropped.
						if (gbPenUpGot == false)
						{
							bValidate = true;
							gbPenUpGot = true;
							gPenUpPtNo = 3;
							retStr = "Pen Up";
						}
					}
				}
				else if ((outdata[2] & 0xF0) == 0x70)
				{
					bOID4 = false;
					dataCount = outdata[9];
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					// A 0x70 frame with pen pressure is dropped.
					if (force > 0)
					{
						bValidate = false;
					}
					else if (force == 0)
					{
						retStr = "Pen Up 000";
						if (gbPenUpGot == false)
						{
							bValidate = true;
							gbPenUpGot = true;
							gPenUpPtNo = 3;
							retStr = "Pen Up";
							gMUpX = (gx2 * 2 - gx1);
							gMUpY = (gy2 * 2 - gy1);
							int tx = (int) (gMUpX * 100);
							gAbsXM = tx / 100;
							gAbsfx = ((tx % 100) * 128 / 100);
							int ty = (int) (gMUpY * 100);
							gAbsYM = ty / 100;
							gAbsfy = ((ty % 100) * 128 / 100);

						}
					}
					else
					{
						bValidate = true;
					}
				}
				else if ((outdata[2] & 0xF0) == 0x40)
				{
					bOID4 = false;
					bValidate = true;
				}
				else if ((outdata[2] & 0xF0) == 0x80)
				{
					bOID4 = true;
					bValidate = true;
				}
				else if ((outdata[2] & 0xF0) == 0xA0)
				{
					bOID4 = true;
					if ((outdata[2] & 0x04) == 0x04)
					{
						gAbsXM = gAbsX + ((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2);
					}
					else if ((outdata[2] & 0x04) == 0x00)
					{
						gAbsXM = gAbsX - (((outdata[2] & 0x03) << 6) + ((outdata[3] & 0xFC) >> 2));
					}

					gAbsfx = ((outdata[3] & 0x03) << 5) + ((outdata[4] & 0xF8) >> 3);
					if ((outdata[4] & 0x04) == 0x04)
					{
						gAbsYM = gAbsY + ((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2);
					}
					else if ((outdata[4] & 0x04) == 0x00)
					{
						gAbsYM = gAbsY - (((outdata[4] & 0x03) << 6) + ((outdata[5] & 0xFC) >> 2));
					}

					gAbsfy = ((outdata[5] & 0x03) << 5) + ((outdata[6] & 0xF8) >> 3);
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					dataCount = outdata[9];
					if (!gbAbsXYSet)
					{
						gPreAbsX = gAbsX;
						gPreAbsY = gAbsY;
						gbAbsXYSet = true;
					}

					// After an up, pressured offsets are ignored until a pen-down packet sets the
					// status back to "Pen Down".
					if (gPreStatus == "Pen Up" && force > 0)
					{
						return;
					}

					// Offsets that arrive before any pen-down stay invalid and are dropped.
					bValidate = gbDownGot;

					if (force == 0)
					{
						if (gAbsXM < 0 || gAbsYM < 0)
						{
							gAbsXM = gPreCX;
							gAbsYM = gPreCY;
							gAbsfx = gPreCfx;
							gAbsfy = gPreCfy;
						}
						gbPenUpGot = true;
						gPenUpPtNo++;
						// For pen types 8 and 9, the first two zero-force samples become moves
						// with force 1. Later ones get no status, so this branch never produces
						// Pen Up for them.
						if (mPenType == Constants.PEN_130_T41A || mPenType == Constants.PEN_130_T31A)
						{
							if (gPenUpPtNo == 1 || gPenUpPtNo == 2)
							{
								retStr = "Pen Move";
								force = 1;
							}
						}
						else
						{
							retStr = "Pen Up";
						}
					}
					else
					{

						if (gAbsXM < 0 || gAbsYM < 0)
						{
							gAbsXM = gPreCX;
							gAbsYM = gPreCY;
							gAbsfx = gPreCfx;
							gAbsfy = gPreCfy;
						}
						gPreCX = gAbsXM;
						gPreCY = gAbsYM;
						gPreCfx = gAbsfx;
						gPreCfy = gAbsfy;
						retStr = "Pen Move";
					}
				}
				else if ((outdata[2] & 0xF0) == 0xB0)
				{
					bOID4 = true;
					dataCount = outdata[9];
					angle = (short) (((outdata[6] & 0x07) << 6) + ((outdata[7] & 0xFC) >> 2));
					force = (short) (((outdata[7] & 0x03) << 8) + (outdata[8] & 0xFF));
					if (force > 0)
					{
						bValidate = false;
					}
					else
					{
						if (force == 0)
						{
							gbPenUpGot = true;
							gPenUpPtNo++;
							retStr = "Pen Up";
							gMUpX = gx2;
							gMUpY = gy2;
							int tx = (int) (gMUpX * 100);
							gAbsXM = tx / 100;
							gAbsfx = ((tx % 100) * 128 / 100);
							int ty = (int) (gMUpY * 100);
							gAbsYM = ty / 100;
							gAbsfy = ((ty % 100) * 128 / 100);
						}
						bValidate = true;
					}
				}
				else
				{
					bValidate = true;
				}
			}
			else if (datatype == 0xFE)
			{
				// The low nibble of byte 1 picks the subtype. Subtype 1 takes its colour from the
				// high nibble.
				int dataType = outdata[1] & 0x0F;
				switch (dataType)
				{
					case 0x01:
						color = ((outdata[1] & 0xF0) >> 4);
						// Base-only frame: 14-bit X from bytes 4-5 and 14-bit Y from bytes 8-9.
						// bValidate stays false, so no dot is sent.
						if ((outdata[2] & 0xF0) == 0x60)
						{
							bOID4 = false;
							gAbsX = ((outdata[4] & 0x3F) << 8) + (outdata[5] & 0xFF);
							gAbsfx = (outdata[6] & 0xFE) >> 1;
							gAbsY = ((outdata[8] & 0xFF) << 6) + ((outdata[9] & 0xFC) >> 2);
							gAbsfy = (outdata[9] & 0x03) << 5;
							gAbsXM = gAbsX;
							gAbsYM = gAbsY;
						}
						else if ((outdata[2] & 0xF0) == 0x40)
						{
							bOID4 = false;
							bValidate = true;
						}
						else if ((outdata[2] & 0xF0) == 0x80)
						{
							bOID4 = true;
							bValidate = true;
						}
						else if ((outdata[2] & 0xF0) == 0xA0)
						{
							bOID4 = true;
							// Raw 23-bit code fields, which are only stored. The ids and
							// coordinates below are cut from the same bytes.
							gAbsXT = ((outdata[3] & 0x7F) << 16) + ((outdata[4] & 0xFF) << 8) + (outdata[5] & 0xFF);
							gAbsYT = ((outdata[6] & 0x01) << 22) + ((outdata[7] & 0xFF) << 14) + ((outdata[8] & 0xFF) << 6)
									+ ((outdata[9] & 0xFC) >> 2);
							gxSID = (outdata[3] & 0x40) >> 6;
							gySID = outdata[6] & 0x01;
							gxOID = (outdata[3] & 0x3C) >> 2;
							gyOID = (outdata[7] & 0xF0) >> 4;
							// Example: gxOID=5 and gyOID=2 give gOID=37. gSID has 2 bits, one from
							// each axis, so it is 0..3.
							gOID = gyOID * 16 + gxOID;
							gSID = gySID * 2 + gxSID;
							Log.i("PenCommAgent", "split: gxSID=" + gxSID + ",gySID=" + gySID);
							Log.i("PenCommAgent", "split: gxOID=" + gxOID + ",gyOID=" + gyOID);
							Log.i("PenCommAgent", "split: gSID=" + gSID + ",gOID=" + gOID);

							// The number of book bits depends on section and owner; fewer book
							// bits leave more bits for coordinates. Sections 0-2 use 5+5 book bits
							// (0..1023) and 9-bit X/Y. Section 1 with owner ≥200 uses 3+3 book
							// bits and 11-bit X/Y. Section 3 uses 2+2 book bits and 12-bit X/Y.
							if (gSID == 0 || gSID == 1 || gSID == 2)
							{
								if (gSID == 1 && gOID >= 200)
								{
									gxBID = ((outdata[3] & 0x03) << 1) + ((outdata[4] & 0x80) >> 7);
									gyBID = ((outdata[7] & 0x0E) >> 1);
									gxPID = ((outdata[4] & 0x78) >> 3);
									gyPID = ((outdata[7] & 0x01) << 3) + ((outdata[8] & 0xE0) >> 5);
									gBID = gyBID * 8 + gxBID;
									gPID = gyPID * 16 + gxPID;
									gAbsX = ((outdata[4] & 0x07) << 8) + (outdata[5] & 0xFF);
									gAbsY = ((outdata[8] & 0x1F) << 6) + ((outdata[9] & 0xFC) >> 2);
								}
								else
								{
									gxBID = ((outdata[3] & 0x03) << 3) + ((outdata[4] & 0xE0) >> 5);
									gyBID = ((outdata[7] & 0x0F) << 1) + ((outdata[8] & 0x80) >> 7);
									gxPID = ((outdata[4] & 0x1E) >> 1);
									gyPID = ((outdata[8] & 0x78) >> 3);
									gBID = gyBID * 32 + gxBID;
									gPID = gyPID * 16 + gxPID;
									gAbsX = ((outdata[4] & 0x01) << 8) + (outdata[5] & 0xFF);
									gAbsY = ((outdata[8] & 0x07) << 6) + ((outdata[9] & 0xFC) >> 2);
								}
							}
							else if (gSID == 3)
							{
								gxBID = (outdata[3] & 0x03);
								gyBID = ((outdata[7] & 0x0C) >> 2);
								gxPID = ((outdata[4] & 0xF0) >> 4);
								gyPID = ((outdata[7] & 0x03) << 2) + ((outdata[8] & 0xC0) >> 6);
								gBID = gyBID * 4 + gxBID;
								gPID = gyPID * 16 + gxPID;
								gAbsX = ((outdata[4] & 0x0F) << 8) + (outdata[5] & 0xFF);
								gAbsY = ((outdata[8] & 0x3F) << 6) + ((outdata[9] & 0xFC) >> 2);
							}

							gAbsfx = (outdata[6] & 0xFE) >> 1;
							// Only the top 2 of Y's 7 fraction bits are in this frame. The
							// pen-down packet adds the low 5 bits.
							gAbsfy = (outdata[9] & 0x03) << 5;

							gAbsXM = gAbsX;
							gAbsYM = gAbsY;

							gbAbsXYSet = false;
						}
						else
						{
							bValidate = true;
						}
						break;
					case 0x02:
						// Completes the Y fraction that the base frame left partly filled.
						gAbsfy += (outdata[2] & 0xF8) >> 3;
						angle = (short) (((outdata[2] & 0x07) << 6) + ((outdata[3] & 0xFC) >> 2));
						force = (short) (((outdata[3] & 0x03) << 8) + (outdata[4] & 0xFF));
						dataCount = outdata[5];
						gPreStatus = "Pen Down";
						gbPenUpGot = false;
						gPenUpPtNo = 0;
						// Phone-clock time, in milliseconds since the reference moment parsed by
						// format. If parsing fails, the error is printed and the raw current time
						// stays in place.
						if (isTRC)
						{
							try
							{
								systemTime = System.currentTimeMillis();
								Date date = format.parse("2010-01-01 00:00:00");
								systemTime -= date.getTime();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							// Little-endian 32-bit seconds from bytes 6-9, turned into
							// milliseconds and then offset. Example: bytes 10 00 00 00 give 16 s,
							// which is 16000 ms plus firstTRCdiffTime.
							systemTime = ((outdata[6] & 0x00FF) | ((outdata[7] << 8) & 0xFF00) | ((outdata[8] << 16) & 0xFF0000) | ((outdata[9] << 24) & 0xFF000000));
							systemTime *= 1000;
							systemTime += firstTRCdiffTime;
							Log.i("PenCommAgent", "111RTC time=" + systemTime + ",firstTRCdiffTime=" + firstTRCdiffTime);

							//避免笔尖快速时间错位
							if (systemTime <= lastUpTime && lastUpTime - systemTime < 1000)
							{
								// Example: lastUpTime=5000 and systemTime=4600 give 5008, so the
								// new stroke never starts before the previous packet.
								systemTime = lastUpTime + 8;
							}
						}
						retStr = "Pen Down";
						bValidate = true;
						break;
				}
			}

			Log.i("PenCommAgent", "-------bValidate-------" + bValidate + "=====Force=====" + force + ",bOID4=========" + bOID4);

			if (bValidate == true)
			{
				// Masked to 0..255, because dataCount is a signed byte.
				int counter = (dataCount & 0xFF);
				tmpDot.Counter = counter;
				tmpDot.SectionID = gSID;

				tmpDot.OwnerID = gOID;
				tmpDot.BookID = gBID;
				tmpDot.PageID = gPID;
				tmpDot.x = gAbsXM;
				tmpDot.fx = (gAbsfx * 100 / 128);
				tmpDot.y = gAbsYM;
				tmpDot.fy = (gAbsfy * 100 / 128);
				tmpDot.force = force;
				tmpDot.angle = angle;

				// Any other status, including an empty one, skips the filters. Such a packet is
				// sent only if the first dots have already been flushed.
				int filterType = -1;
				switch (retStr)
				{
					case "Pen Down":
						filterType = 0;
						break;
					case "Pen Move":
						filterType = 1;
						break;
					case "Pen Up":
						filterType = 2;
						break;
				}

				switch (filterType)
				{
					// Pen Down
					case 0:
						gPtPos = 0;
						gMPrevCounter = -1;
						gMCurCounter = counter;
						gMCounter = counter;

						// A second down arrives before any up while the base moved less than 127.
						// The last record still in the buffer is sent again with force 0 and the
						// next counter, which ends the unfinished stroke.
						if (gbDownGot && !gbUpGot)
						{
							if (Math.abs(gAbsX - gPreAbsX) < 127 &&
									Math.abs(gAbsY - gPreAbsY) < 127)
							{

								g_CompressData[11] = 0;
								g_CompressData[12] = 0;
								g_CompressData[0]++;
								if ((g_CompressData[0] & 0xFF) > 246)
									g_CompressData[0] = 0;
								penStrokeDot(g_CompressData, isTRC, bOID4);
							}
						}

						// Starts buffering a new stroke. State 0 makes the method return below, so
						// the pen-down dot itself is held back.
						gFirstDotsCnt = 0;
						gFirstDotsCheckState = 0;
						gbFirstDotsUp = false;
						for (int i = 0; i < 5; i++)
						{
							gbFirstDotsFly[i] = false;
						}

						gFirstDots[0].Counter = counter;
						gFirstDots[0].x = gAbsXM;
						gFirstDots[0].fx = gAbsfx;
						gFirstDots[0].y = gAbsYM;
						gFirstDots[0].fy = gAbsfy;
						gFirstDots[0].force = force;
						gFirstDots[0].angle = angle;
						gFirstDots[0].timelong = systemTime;
						gFirstDotsCnt++;
						gbDownGot = true;
						gbUpGot = false;
						// Example: gAbsXM=100 and gAbsfx=64 give 100.5.
						gx2 = (gAbsXM + gAbsfx / 128.0f);
						gy2 = (gAbsYM + gAbsfy / 128.0f);
						gx1 = gx2;
						gy1 = gy2;
						lastDownX = gx2;
						lastDownY = gy2;
						gSPtCnt = 1;
						gbPt3Remain = false;
						gSPtX[gSPtCnt - 1] = gx2;
						gSPtY[gSPtCnt - 1] = gy2;
						gPreStatus = "Pen Down";
						isNeedFiveCheck = false;
						break;
					// Pen Move
					case 1:
						gx1 = gx2;
						gy1 = gy2;
						gx2 = (gAbsXM + gAbsfx / 128.0f);
						gy2 = (gAbsYM + gAbsfy / 128.0f);
						// Step length from the previous accepted point. It is raised to a tiny
						// value when zero, so the ratios below never divide by zero.
						double dis = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
						gPtPos++;
						gMCounter = counter;
						gMPrevCounter = gMCurCounter;
						gMCurCounter = counter;
						if (gMCurCounter > gMPrevCounter)
						{
							gMCounterDiff = gMCurCounter - gMPrevCounter;
						}
						else
						{
							gMCounterDiff = gMCurCounter + 247 - gMPrevCounter;
						}
						gMCounterDiff = 1;
						if (dis == 0)
							dis = 0.000001;
						//## Judge for fast move
						if (dis > 3.2)
						{
							gThresholdAngle = 60;
						}
						else if (dis > 1.6)
						{
							gThresholdAngle = 45;
						}
						else
						{
							gThresholdAngle = 30;
						}


						// Decides which pair of first dots was stray. If the new point is nearer
						// window point 1 than the last point, dots 2-3 are flagged and the window
						// rewinds. Otherwise dots 0-1 are flagged and the later pair is kept.
						if (isNeedFiveCheck)
						{
							isNeedFiveCheck = false;
							float tempX = gSPtX[1];
							float tempY = gSPtY[1];
							double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
							if (dis > disTemp)
							{
								gbFirstDotsFly[2] = true;
								gbFirstDotsFly[3] = true;
								gSPtCnt = 3;
								gx1 = (gSPtX[0]);
								gy1 = (gSPtY[0]);
								gx2 = (gSPtX[1]);
								gy2 = (gSPtY[1]);
							}
							else
							{
								gbFirstDotsFly[0] = true;
								gbFirstDotsFly[1] = true;
								gSPtX[0] = gSPtX[2];
								gSPtY[0] = gSPtY[2];
								gSPtX[1] = gSPtX[3];
								gSPtY[1] = gSPtY[3];
								gSPtCnt = 3;
								gx1 = (gSPtX[0]);
								gy1 = (gSPtY[0]);
								gx2 = (gSPtX[1]);
								gy2 = (gSPtY[1]);
							}
						}
						gSPtCnt++;
						gSPtX[gSPtCnt - 1] = gx2;
						gSPtY[gSPtCnt - 1] = gy2;

						// Record the first points of the stroke
						if (gPtPos <= 3)
						{
							gFirstDots[gPtPos].Counter = counter;
							gFirstDots[gPtPos].x = gAbsXM;
							gFirstDots[gPtPos].fx = gAbsfx;
							gFirstDots[gPtPos].y = gAbsYM;
							gFirstDots[gPtPos].fy = gAbsfy;
							gFirstDots[gPtPos].force = force;
							gFirstDots[gPtPos].angle = angle;
							gFirstDots[gPtPos].timelong = systemTime;

							gFirstDotsCnt++;

							// Collect 4 fixed dots for first data points.
							if (gFirstDotsCnt == 4)
							{
								gbFirstDotsUp = false;
								gFirstDotsCheckState = 1;
								CheckFirstPtValidate_SplitData_4P();
								gbFirstDotsFly[3] = true;

								if (isNeedFiveCheck)
								{
									return;
								}
							}
							else
							{
								return;
							}
						}

						// Turn angle at window point 1, and the ratio of the new segment to the
						// previous one. Example: segments of 0.2 then 5.0 give diffRatio 25.
						gAngleDiff[0] = AngleDifferent(PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]), PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
						double diffDis1 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
						if (diffDis1 == 0)
						{
							diffDis1 = 0.000001;
						}
						double diffDis2 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
						double diffDis = diffDis2 / gMCounterDiff;

						if (diffDis == 0)
						{
							diffDis = 0.000001;
						}
						double diffRatio = diffDis / diffDis1;
						// Delete extra flying points
						if ((gSPtCnt > 2 && gPtPos >= 3) && dis > 1.4 ||
								(gSPtCnt > 2 && gPtPos >= 3) && diffRatio > 1.4 && dis > 0.4 ||
								gSPtCnt == 4)
						{
							// Take care for first 3 dots
							if (gSPtCnt == 3)
							{
								// Extreme jump: the new point is discarded and the window slides.
								// gx1/gx2 are reset to kept points so the next step is measured
								// from them.
								if ((diffRatio > 60 && diffDis1 > 0.000001 && gAngleDiff[0] >= 20) ||
										(diffRatio > 2000000 && diffDis1 >= 0.000001))
								{

									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}

								if ((diffRatio > 15 && diffDis1 > 0.1 && gAngleDiff[0] >= 150) ||
										(diffRatio > 30 && diffDis1 > 0.05 && gAngleDiff[0] >= 150))
								{

									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}

								if ((diffRatio > 20 && diffDis1 > 0.1) ||
										(diffRatio > 40 && diffDis1 > 0.05))
								{
									gx1 = gSPtX[0];
									gy1 = gSPtY[0];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gSPtCnt = 2;
									return;
								}
								// Sharp turn: a large, long jump (or a zero step) is dropped.
								// Otherwise the dot is held as the third point for the next packet
								// to confirm.
								if (gAngleDiff[0] >= gThresholdAngle)
								{
									if (!(diffRatio * gMCounterDiff < gThresholdTimes) && !(diffDis < gThresholdDist) || diffDis == 0.000001)
									{
										gSPtCnt = 2;
										return;
									}
									gPt3Counter = dataCount;
									gPt3X = gAbsXM;
									gPt3fx = gAbsfx;
									gPt3Y = gAbsYM;
									gPt3fy = gAbsfy;
									gPt3Force = force;
									gPt3Angle = angle;
									gPt3TimeLong = systemTime;
									return;  // waiting for next dot or penup to output the 3rd dot.
								}

								// The jump is replaced by a straight-line guess. p0=(10,10) and
								// p1=(11,10) give (12,10), or p1 if the guess is negative. The
								// window becomes [p1, guess], and nothing is sent for this packet.
								if (!(diffRatio < gThresholdTimes) && !(diffDis < gThresholdDist))
								{
									//## Calculate one point that should be output
									gSPtCnt = 2;
									gSPtX[2] = gSPtX[1] * 2 - gSPtX[0];
									gSPtY[2] = gSPtY[1] * 2 - gSPtY[0];
									// Filter unexpected point which exceed the range
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];

									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									return;
								}

								if (diffRatio > gThresholdTimes * 2 && diffDis1 > 0.3)
								{
									gSPtCnt = 2;
									gSPtX[2] = gSPtX[1] * 2 - gSPtX[0];
									gSPtY[2] = gSPtY[1] * 2 - gSPtY[0];
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}

									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[2];
									gSPtY[1] = gSPtY[2];
									gx2 = gSPtX[1];
									gy2 = gSPtY[1];
									return;
								}

								//## Judge for the 3rd point that should be reserved because it is too fast.
								if ((diffRatio <= gThresholdTimes) && (diffRatio >= 3.0 && diffDis1 > 0.5) ||
										(diffRatio > gThresholdTimes))
								{
									gPt3Counter = dataCount;
									gPt3X = gAbsXM;
									gPt3fx = gAbsfx;
									gPt3Y = gAbsYM;
									gPt3fy = gAbsfy;
									gPt3Force = force;
									gPt3Angle = angle;
									gPt3TimeLong = systemTime;
									return;  // waiting for next dot or penup to output the 3rd dot.
								}

								// Cycle for next dot judge.
								gSPtX[0] = gSPtX[1];
								gSPtY[0] = gSPtY[1];
								gSPtX[1] = gSPtX[2];
								gSPtY[1] = gSPtY[2];
								gSPtCnt = 2;
							}

							// Take care for last 4 dots

							else if (gSPtCnt == 4)
							{
								double xyDist;
								xyDist = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
								if (xyDist == 0)
								{
									xyDist = 0.000001;
								}

								gAngleDiff[1] = AngleDifferent(PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]), PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
								double diffDis3 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
								if (diffDis3 == 0)
								{
									diffDis3 = 0.000001;
								}
								double diffDis4 = Math.sqrt((gSPtX[3] - gSPtX[2]) * (gSPtX[3] - gSPtX[2]) + (gSPtY[3] - gSPtY[2]) * (gSPtY[3] - gSPtY[2]));
								double diffDis2d = diffDis4 / gMCounterDiff;

								if (diffDis2d == 0)
								{
									diffDis2d = 0.000001;
								}
								double diffRatio3 = diffDis2d / diffDis3;
								// A long held segment followed by no movement: the new dot is
								// dropped and the window stays at three.
								if (diffDis3 / xyDist > 4 && diffDis3 > 0.5 && diffDis2d == 0.000001)
								{
									gSPtCnt = 3;
									return;
								}

								if ((diffRatio3 > 60 && diffDis3 > 0.000001 && gAngleDiff[1] >= 20) ||
										(diffRatio3 > 2000000 && diffDis3 >= 0.000001) ||
										(diffRatio3 > 12 && diffDis3 >= 0.1 && gAngleDiff[1] >= 60))
								{
									gSPtCnt = 3;
									gLongFlyState = 1;
									return;
								}
								else
								{
									gLongFlyState = 0;
								}

								if ((diffRatio3 > 15 && diffDis3 > 0.1 && gAngleDiff[1] >= 150) ||
										(diffRatio3 > 30 && diffDis3 > 0.05 && gAngleDiff[1] >= 150))
								{
									gSPtCnt = 3;
									return;
								}

								if ((diffRatio3 > 20 && diffDis3 > 0.1) ||
										(diffRatio3 > 40 && diffDis3 > 0.05))
								{
									//## Only set possible last 2 dots value.
									gSPtCnt = 3;
									return;
								}

								// Sharp turn at the held point. If no rejection fires, the held
								// point is swapped for an extrapolated one and discarded
								// (gbPt3Remain false), and the window becomes [guess, p3].
								if (gAngleDiff[1] >= gThresholdAngle)
								{
									double scaledRatio = diffRatio3 * gMCounterDiff;
									if (!(scaledRatio < gThresholdTimes) && !(diffDis2d < gThresholdDist))
									{
										gSPtCnt = 3;
										return;
									}

									if (scaledRatio > 3.0 && diffDis2d > 1.5)
									{
										//## Only set possible last 2 dots value.
										gSPtCnt = 3;
										return;
									}

									if (scaledRatio > gThresholdTimes * 2 && diffDis3 > 0.1)
									{
										//## Only set possible last 2 dots value.
										gSPtCnt = 3;
										return;
									}

									gbPt3Remain = false;
									gSPtX[2] = gSPtX[1] * 2 - gSPtX[0];
									gSPtY[2] = gSPtY[1] * 2 - gSPtY[0];
									if (gSPtX[2] < 0 || gSPtY[2] < 0)
									{
										gSPtX[2] = gSPtX[1];
										gSPtY[2] = gSPtY[1];
									}
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 2;
								}
								else
								{
									// Gentle turn: the held point is accepted and sent before the
									// current dot, and the window becomes [p2, p3].
									if (!(diffRatio3 < gThresholdTimes) && !(diffDis2d < gThresholdDist))
									{
										// Cycle for next dot judgment
										gSPtCnt = 3;
										return;
									}
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gbPt3Remain = true;
									gSPtCnt = 2;
								}
							}
						}
						else
						{
							// Continue recording the left points
							if (gSPtCnt == 3)
							{
								gSPtX[0] = gSPtX[1];
								gSPtY[0] = gSPtY[1];
								gSPtX[1] = gSPtX[2];
								gSPtY[1] = gSPtY[2];
								gSPtCnt = 2;
							}
						}
						break;

					// Pen Up
					case 2:
						gbDownGot = false;
						gPtPos++;
						// Up right after down: the down dot and this up are sent, with no
						// following dots to check.
						if (gPtPos == 1)
						{
							gbUpGot = true;
							gFirstDotsCheckState = 1;
							gbFirstDotsFly[2] = true;
							gbFirstDotsFly[3] = true;
						}
						else if (gPtPos <= 3)
						{
							gbUpGot = true;
							gFirstDots[gPtPos].Counter = counter;
							gFirstDots[gPtPos].x = gAbsXM;
							gFirstDots[gPtPos].fx = gAbsfx;
							gFirstDots[gPtPos].y = gAbsYM;
							gFirstDots[gPtPos].fy = gAbsfy;
							gFirstDots[gPtPos].force = force;
							gFirstDots[gPtPos].angle = angle;
							gFirstDots[gPtPos].timelong = systemTime;
							gFirstDotsCheckState = 1;
							gbFirstDotsUp = true;
							gFirstDotsCnt++;

							if (gFirstDotsCnt == 3)
							{
								CheckFirstPtValidate_SplitData();
							}
							else if (gFirstDotsCnt == 4)
							{
								CheckFirstPtValidate_SplitData_4P();
							}
							gbFirstDotsFly[3] = true;
						}
						else
						{
							gbUpGot = true;
							gUCounter = counter;
							// The candidate up point is compared with the last accepted point gx2.
							gx3 = (gAbsXM + gAbsfx / 128.0f);
							gy3 = (gAbsYM + gAbsfy / 128.0f);

							double NowDis = Math.sqrt((gx3 - gx2) * (gx3 - gx2) +
									(gy3 - gy2) * (gy3 - gy2));
							if (isNeedFiveCheck)
							{
								isNeedFiveCheck = false;
								float tempX = gSPtX[1];
								float tempY = gSPtY[1];

								double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
								if (NowDis > disTemp)
								{
									gbFirstDotsFly[2] = true;
									gbFirstDotsFly[3] = true;
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
								else
								{
									gbFirstDotsFly[0] = true;
									gbFirstDotsFly[1] = true;
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
							}
							// A held point is waiting and the up jumps more than 1.5. The turn
							// angle decides whether the held point is replaced by the up or kept
							// and sent.
							if ((gSPtCnt == 3) && (NowDis > 1.5))
							{
								gSPtX[3] = gx3;
								gSPtY[3] = gy3;
								gAngleDiff[1] = AngleDifferent(PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]), PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
								if (gAngleDiff[1] >= gThresholdAngle)
								{
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
									gbPt3Remain = false;
									gSPtX[0] = gSPtX[1];
									gSPtY[0] = gSPtY[1];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
								}
								else
								{
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];

									gbPt3Remain = true;

								}
							}
							if ((gSPtCnt == 3) && (!gbPt3Remain) || (gLongFlyState == 1))
							{
								gLongFlyState = 0;
							}

							// Angle between the last segment and the direction to the up point,
							// plus the ratio of the up step to the last step.
							int PenFromAngle = PointsAngle(gx1, gy1, gx2, gy2);
							int PenToAngle = PointsAngle(gx1, gy1, gx3, gy3);

							int PenAngleBetween = AngleDifferent(PenFromAngle, PenToAngle);
							double VecLength1 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
							if (VecLength1 == 0)
							{
								VecLength1 = 0.000001;
							}
							double VecLength2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
							if (VecLength2 == 0)
							{
								VecLength2 = 0.000001;
							}
							int diffTemp = 0;

							if (gUCounter > gMCounter)
							{
								diffTemp = gUCounter - gMCounter;
							}
							else
							{
								diffTemp = gUCounter + (247 - gMCounter);
							}

							double VecRatio = VecLength2 / VecLength1;
							// Both steps are zero, so the up is pinned to window point 1.
							if (VecLength1 == 0.000001 && VecLength2 == 0.000001)
							{
								gMUpX = (gSPtX[1]);
								gMUpY = (gSPtY[1]);
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);
								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}


							// An up step that is much longer than the last one and either fairly
							// straight or very long is treated as a fly. It is moved to one step
							// past gx2, or to gx2 when that would be negative.
							if ((VecRatio > 15 && PenAngleBetween < 30 && VecLength1 > 0.1 && VecLength2 > 1.5) ||
									(VecRatio > 6 && PenAngleBetween < gThresholdAngle && VecLength2 > 3.0) ||
									(VecRatio > 15 && VecLength1 > 0.1 && VecLength2 > 3.0) ||
									(VecRatio > 100 && VecLength1 > 0.01 && VecLength1 < 0.1 && VecLength2 > 3.0))
							{
								gMUpX = (gx2 * 2 - gx1);
								gMUpY = (gy2 * 2 - gy1);
								if (gMUpX < 0 || gMUpY < 0)
								{
									gMUpX = (gx2);
									gMUpY = (gy2);
								}
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);

								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}
							// Runs after the extrapolation, so a sharp, long up is always pinned
							// to gx2.
							if (PenAngleBetween >= gThresholdUpAngle && VecLength2 > 1.5)
							{
								gMUpX = (gx2);
								gMUpY = (gy2);
								int tx = (int) (gMUpX * 100);
								gAbsXM = tx / 100;
								gAbsfx = ((tx % 100) * 128 / 100);
								int ty = (int) (gMUpY * 100);
								gAbsYM = ty / 100;
								gAbsfy = ((ty % 100) * 128 / 100);
							}

							if (isNeedFiveCheck)
							{
								isNeedFiveCheck = false;

								float tempX = gSPtX[1];
								float tempY = gSPtY[1];
								double disTemp = Math.sqrt((gx2 - tempX) * (gx2 - tempX) + (gy2 - tempY) * (gy2 - tempY));
								if (NowDis > disTemp)
								{
									gbFirstDotsFly[2] = true;
									gbFirstDotsFly[3] = true;
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
								else
								{
									gbFirstDotsFly[0] = true;
									gbFirstDotsFly[1] = true;
									gSPtX[0] = gSPtX[2];
									gSPtY[0] = gSPtY[2];
									gSPtX[1] = gSPtX[3];
									gSPtY[1] = gSPtY[3];
									gSPtCnt = 3;
									gx1 = (gSPtX[0]);
									gy1 = (gSPtY[0]);
									gx2 = (gSPtX[1]);
									gy2 = (gSPtY[1]);
								}
							}
						}
						break;
				}
				// Still buffering the first dots: nothing is sent, including the pen-down.
				if (gFirstDotsCheckState == 0)
				{
					return;
				}
				// Output the first dots that are not marked as flying
				if (gFirstDotsCheckState == 1)
				{
					for (int i = 0; i < gFirstDotsCnt; i++)
					{
						if (gbFirstDotsFly[i] == false)
						{
							int timeLittleS = (int) (gFirstDots[i].timelong % 1000);
							long timeS = (gFirstDots[i].timelong / 1000);
							// Example: gSID=1 and gBID=5 give 1029, so byte 1=4 and byte 3=5.
							int sectionBlock = (gSID * 1024 + gBID);
							g_CompressData[0] = (byte) (gFirstDots[i].Counter & 0xFF);
							g_CompressData[1] = (byte) (sectionBlock / 256);
							g_CompressData[2] = (byte) (gOID);
							g_CompressData[3] = (byte) (sectionBlock % 256);
							g_CompressData[4] = (byte) (gPID);
							g_CompressData[5] = (byte) (gFirstDots[i].x % 256);
							g_CompressData[6] = (byte) (gFirstDots[i].x / 256);
							g_CompressData[7] = (byte) (gFirstDots[i].fx);
							g_CompressData[8] = (byte) (gFirstDots[i].y % 256);
							g_CompressData[9] = (byte) (gFirstDots[i].y / 256);
							g_CompressData[10] = (byte) (gFirstDots[i].fy);
							g_CompressData[11] = (byte) (gFirstDots[i].force % 256);
							g_CompressData[12] = (byte) (gFirstDots[i].force / 256);
							g_CompressData[13] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[14] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[15] = (byte) (timeS % 256);
							timeS /= 256;
							g_CompressData[16] = (byte) (timeS);
							g_CompressData[17] = (byte) (timeLittleS % 256);
							g_CompressData[18] = (byte) (timeLittleS / 256);
							g_CompressData[19] = (byte) (gFirstDots[i].angle % 256);
							g_CompressData[20] = (byte) (gFirstDots[i].angle / 256);
							gPreStatus = retStr;
							penStrokeDot(g_CompressData, isTRC, bOID4);
						}
					}
					// The buffer is flushed only once per stroke; pen-down resets the state to 0.
					gFirstDotsCheckState = 2;
				}

				// A held third point that was confirmed goes out as a move before the current dot.
				if (gbPt3Remain)
				{
					int timeLittleS = (int) (gPt3TimeLong % 1000);
					long timeS = (gPt3TimeLong / 1000);

					int sectionBlock = (gSID * 1024 + gBID);
					g_CompressData[0] = gPt3Counter;
					g_CompressData[1] = (byte) (sectionBlock / 256);
					g_CompressData[2] = (byte) (gOID);
					g_CompressData[3] = (byte) (sectionBlock % 256);
					g_CompressData[4] = (byte) (gPID);
					g_CompressData[5] = (byte) (gPt3X % 256);
					g_CompressData[6] = (byte) (gPt3X / 256);
					g_CompressData[7] = (byte) (gPt3fx);
					g_CompressData[8] = (byte) (gPt3Y % 256);
					g_CompressData[9] = (byte) (gPt3Y / 256);
					g_CompressData[10] = (byte) (gPt3fy);
					g_CompressData[11] = (byte) (gPt3Force % 256);
					g_CompressData[12] = (byte) (gPt3Force / 256);
					g_CompressData[13] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[14] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[15] = (byte) (timeS % 256);
					timeS /= 256;
					g_CompressData[16] = (byte) (timeS);
					g_CompressData[17] = (byte) (timeLittleS % 256);
					g_CompressData[18] = (byte) (timeLittleS / 256);
					g_CompressData[19] = (byte) (gPt3Angle % 256);
					g_CompressData[20] = (byte) (gPt3Angle / 256);

					gPreStatus = "Pen Move";
					penStrokeDot(g_CompressData, isTRC, bOID4);
					gbPt3Remain = false;
				}

				// Example: systemTime=123456789 gives milliseconds 789 (bytes 0x15,0x03) and
				// seconds 123456, which is bytes 0x40,0xE2,0x01,0x00.
				int timeLittleS = (int) (systemTime % 1000);
				long timeS = (systemTime / 1000);
				int sectionBlock = (gSID * 1024 + gBID);
				g_CompressData[0] = dataCount;
				g_CompressData[1] = (byte) (sectionBlock / 256);
				g_CompressData[2] = (byte) (gOID);
				g_CompressData[3] = (byte) (sectionBlock % 256);
				g_CompressData[4] = (byte) (gPID);
				g_CompressData[5] = (byte) (gAbsXM % 256);
				g_CompressData[6] = (byte) (gAbsXM / 256);
				g_CompressData[7] = (byte) (gAbsfx);
				g_CompressData[8] = (byte) (gAbsYM % 256);
				g_CompressData[9] = (byte) (gAbsYM / 256);
				g_CompressData[10] = (byte) (gAbsfy);
				g_CompressData[11] = (byte) (force % 256);
				g_CompressData[12] = (byte) (force / 256);
				g_CompressData[13] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[14] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[15] = (byte) (timeS % 256);
				timeS /= 256;
				g_CompressData[16] = (byte) (timeS);

				g_CompressData[17] = (byte) (timeLittleS % 256);
				g_CompressData[18] = (byte) (timeLittleS / 256);
				g_CompressData[19] = (byte) (angle % 256);
				g_CompressData[20] = (byte) (angle / 256);

				// The current dot's status is recorded before it is sent.
				gPreStatus = retStr;
				penStrokeDot(g_CompressData, isTRC, bOID4);
			}
		}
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

            if (lastCmd != null && lastCmd.data != null) {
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

            if (lastCmd != null && lastCmd.data != null) {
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
        if (Constants.STR_COMMAND_NOTIFY_CHAR_UUID.equals(uuid.toString())) {
            // 开启 BLE Notify 完成
            BLELogUtil.i("PenCommAgent", "onWriteDescriptorSuccess: COMMAND_NOTIFY ");
            setStrokeNotify(curMac);
        } else if (Constants.STR_STROKE_NOTIFY_CHAR_UUID.equals(uuid.toString())) {
            //开启 BLE Stroke_Notify 完成
            BLELogUtil.i("PenCommAgent", "onWriteDescriptorSuccess: STROKE_NOTIFY ");
            setOfflineNotify(curMac);
        } else if (Constants.STR_OFFLINE_NOTIFY_CHAR_UUID.equals(uuid.toString())) {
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
        if (bleScanner != null) {
            bleScanner.stopScan();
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


    private void reConnect(final String mac) {
        BLELogUtil.i("PenCommAgent", "Bluetooth reConnect :" + mac);
        FindAllDevices(5000, new BLEScanner.OnBLEScanListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (mac.equalsIgnoreCase(device.getAddress())) {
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
            bluetoothGattCallback.setOnBLEConnectListener(bleConnectListener);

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

        mDelayHandler.postDelayed(mConnectTimeOutRunnable, TIME_OUT);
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
        bluetoothGattCallback.setOnBLEConnectListener(bleConnectListener);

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


    public void getPenMcuFirmVersion() {
        bIsReqAllStatus = false;
        ReqMCUPenFirmware();
    }


    public void getPenMac() {
        bIsReqAllStatus = false;
        ReqPenMac();
    }


    public void getPenPowerStatus() {
        bIsReqAllStatus = false;
        ReqPenBattery();
    }


    public void getPenRtc() {
        bIsReqAllStatus = false;
        ReqPenTime();
    }


    public void getPenAutoShutDownTime() {
        bIsReqAllStatus = false;
        ReqPenAutoOffTime();
    }


    public void getPenUsedMemory() {
        bIsReqAllStatus = false;
        ReqPenUsedMem();
    }


    public void getPenAutoPowerOnMode() {
        bIsReqAllStatus = false;
        ReqPenAutoOnMode();
    }


    public void getPenBeepMode() {
        bIsReqAllStatus = false;
        ReqPenBeep();

    }


    public void getPenSensitivityConfig() {
        bIsReqAllStatus = false;
        ReqPenSensitivity();
    }


    public void getPenLedConfig() {
        bIsReqAllStatus = false;
        ReqPenLED();
    }


    private void getPenCustomerID() {
        bIsReqAllStatus = false;
        ReqCustomerID();
    }


    public void getPenType() {
        bIsReqAllStatus = false;
        ReqPenType();
    }


    public void getPenDotType() {
        bIsReqAllStatus = false;
        ReqPenDotType();
    }


    private void getPenRowDataType() {
        bIsReqAllStatus = false;
        ReqPenDataType();
    }


    public void getPenEnableLED() {
        bIsReqAllStatus = false;
        ReqPenEnableLED();
    }


    public void getPenOfflineDataList() {
        BLELogUtil.d("PenCommAgent", "Check Pen Offline data Count...");
        bIsReqAllStatus = false;
        ReqPenOffLineDataList();
    }


    public void getPenPressure() {
        BLELogUtil.d("PenCommAgent", "Check Pen Offline data Count...");
        bIsReqAllStatus = false;
        ReqPenPressure();
    }


    public void getPenAllStatus() throws Exception {
        req_step = 20;
        bIsReqAllStatus = true;
        BLELogUtil.d("PenCommAgent", "Strat Get Pen Status...");
        ReqPenName();
        ReqPenMac();
        ReqPenFirmware();
        ReqMCUPenFirmware();
        ReqCustomerID();
        ReqPenTime();
        ReqPenBattery();
        ReqPenUsedMem();
        ReqPenBeep();
        ReqPenAutoOnMode();
        ReqPenAutoOffTime();
        ReqPenSensitivity();
        ReqPenPressure();
        ReqPenType();
        ReqPenDotType();
        ReqPenDataType();
        if (mPenType != Constants.PEN_130_T41A && mPenType != Constants.PEN_130_T31) {
            ReqPenLED();
            ReqPenEnableLED();
        }
    }


    public void setPenName(String penName) {
        bIsReqAllStatus = false;
        WritePenName(penName);
    }


    public void setPenRtc(long time) {
        bIsReqAllStatus = false;
        WritePenTime(time);
    }


    public void setPenAutoPowerOnMode(Boolean isAuto) {
        WritePenAutoOnMode(isAuto);
    }


    public void setPenBeepMode(Boolean isBeep) {
        WritePenBeep(isBeep);
    }


    public void setPenAutoShutDownTime(short second) {
        WritePenAutoOffTime(second);
    }


    public void setPenFactoryReset() {
        //这里要做个检测，如果发现向点阵笔恢复出厂设置，那么离线文件全部被删除了
        WritePenFactoryRst();
        if (mPenType == Constants.PEN_T101A) {
            try {
                Thread.sleep(200);
                RemoveOfflineData();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public void setPenSensitivity(short percent) {
        WritePenSensitivity(percent);
    }


    public void setPenLedConfig(int led) {
        WritePenLED(led);
    }


    private void setPenCustomerId(int id1, int id2) {
        WriteCustomerID(id1, id2);
    }


    private void setPenDotType(byte lType) {
        writePenDotType(lType);
    }


    public void setPenEnableLED(Boolean isHavingLED) {
        writePenEnableLED(isHavingLED);
    }


    private void setPenPointPara() {
        writePenPointPara();
    }


    public void setOTAModel() {
        writePenOTA();
    }


    private void setPenConfirmRecOfflineData(boolean isConfirm) {
        WritePenOffLineConfirm(isConfirm);

    }


    public void ReqOfflineDataTransfer(boolean isTransfer) {
        BLELogUtil.d("PenCommAgent", "Start/Stop transfer:" + isTransfer);
        WritePenOffLineTransfer(isTransfer);
    }


    public void RemoveOfflineData() {
        BLELogUtil.d("PenCommAgent", "UpLoad Offline data Success...");
        DeleteOfflineData();

    }


    public void PauseOrContinueOfflineData(boolean isPause) {
        BLELogUtil.d("PenCommAgent", "Pause/Continue transfer:" + isPause);
        WriteOfflineDataPauseOrContinue(isPause);
    }


    public void setPenSaveOfflineData(boolean isSaveOfflineData) {
        WritePenSaveOfflineData(isSaveOfflineData);
    }


    public void writeDescriptor(String macAddress, String service, String characteristic, String descriptorUUID) {
        BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
        if (bluetoothGattCallback == null) {
            BLELogUtil.d("PenCommAgent", "writeDescriptor error --> BLEGattCallback null");
            return;
        }
        bluetoothGattCallback.setOnBLEWriteDescriptorListener(this);

        BLELogUtil.d("PenCommAgent", "writeDescriptor BluetoothGatt --> " + bleBluetoothGattPool.getBluetoothGatt(macAddress));
        boolean isSuccess = new BLEWriteDescriptor().writeDescriptor(bleBluetoothGattPool.getBluetoothGatt(macAddress), service, characteristic, descriptorUUID);
        if (!isSuccess) {
            close(macAddress);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (serviceCount <= 3) {
                BLELogUtil.i("writeDescriptor error serviceCount=" + serviceCount);
                reConnect(macAddress);
                serviceCount++;
            } else {
                pensignal.onDisconnected();
                curMac = null;
                queue.clear();
                queueCommand.clear();
                gProgressNum = 0;
                strokeCorrector.clearCache();
                serviceCount = 0;
                CONNECTED_DEVICE_TYPE = -1;
                onWriteDescriptorFailure(new BLEException(""));
            }
        } else {
            serviceCount = 0;
        }
    }


    public void writeData(String macAddress, String service, String characteristic, byte[] data) {
        QueueCmd cmd = new QueueCmd();
        cmd.mac = macAddress;
        cmd.uuidWriteService = service;
        cmd.uuidWriteCharacteristics = characteristic;
        cmd.data = data;
        if (queueCommand.isEmpty()) {
            BLEGattCallback bluetoothGattCallback = bleBluetoothGattPool.getBluetoothGattCallback(macAddress);
            BLELogUtil.i("PenCommAgent", "writeData ...");
            if (bleWriteData == null) {
                bleWriteData = new BLEWriteData(this);
            }
            bleWriteData.setOnBLEWriteDataListener(this);
            bleWriteData.writeData(bleBluetoothGattPool.getBluetoothGatt(macAddress), bluetoothGattCallback, service, characteristic, data);
            // placeholder entry marking the write that is now in flight
            queueCommand.add(new QueueCmd(macAddress, service, characteristic, null));
            BLELogUtil.i("PenCommAgent", "writeData: queueCommand size=" + queueCommand.size());
        } else {
            queueCommand.add(cmd);
            BLELogUtil.i("PenCommAgent", "writeData: queueCommand size=" + queueCommand.size());
        }
    }


    private void setStrokeNotify(String macAddress) {
        BLELogUtil.d("PenCommAgent", "setStrokeNotify ...");
        writeDescriptor(macAddress, Constants.STR_STROKE_SERVICE_UUID, Constants.STR_STROKE_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);
    }


    private void setCommandNotify(String macAddress) {
        BLELogUtil.d("PenCommAgent", "setCommandNotify ...");
        writeDescriptor(macAddress, Constants.STR_COMMAND_SERVICE_UUID, Constants.STR_COMMAND_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);

    }


    private void setOfflineNotify(String macAddress) {
        BLELogUtil.d("PenCommAgent", "setOfflineNotify ...");
        writeDescriptor(macAddress, Constants.STR_OFFLINE_SERVICE_UUID, Constants.STR_OFFLINE_NOTIFY_CHAR_UUID, Constants.STR_DESCRIPTOR_CCCD);
    }


    private void ReqPenName() {
        BLELogUtil.d("PenCommAgent", "ReqPenName ...");
        byte[] command = new byte[]{Constants.CMD_READ_NAME, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenNameTimeOutRunnable, TIME_OUT);
    }


    private void WritePenName(String penName) {
        BLELogUtil.d("PenCommAgent", "WritePenName ...");
        byte[] nameExtraBytes = new byte[0];
        try {
            nameExtraBytes = penName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int allCmdLen = 1 + 1 + nameExtraBytes.length;
        byte[] command = new byte[allCmdLen];
        command[0] = Constants.CMD_WRITE_NAME;
        command[1] = (byte) nameExtraBytes.length;
        System.arraycopy(nameExtraBytes, 0, command, 2, nameExtraBytes.length);
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenNameTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenMac() {
        BLELogUtil.d("PenCommAgent", "ReqPenMac ...");
        byte[] command = new byte[]{Constants.CMD_READ_MAC, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenMacTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenFirmware() {
        BLELogUtil.d("PenCommAgent", "ReqPenFirmware ...");
        byte[] command = new byte[]{Constants.CMD_READ_FIRMWARE, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenFirmwareTimeOutRunnable, TIME_OUT);
    }


    private void ReqMCUPenFirmware() {
        BLELogUtil.d("PenCommAgent", "ReqPenMCUFirmware ...");
        byte[] command = new byte[]{Constants.CMD_MCUFIRMWARE, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqMCUPenFirmwareTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenBattery() {
        BLELogUtil.d("PenCommAgent", "ReqPenBattery ...");
        byte[] command = new byte[]{Constants.CMD_READ_BATTERY, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenBatteryTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenTime() {
        BLELogUtil.d("PenCommAgent", "ReqPenTime ...");
        byte[] command = new byte[]{Constants.CMD_READ_TIME, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenTimeTimeOutRunnable, TIME_OUT);
    }


    private void WritePenTime(long time) {
        BLELogUtil.d("PenCommAgent", "WritePenTime ...");
        byte[] command = new byte[]{Constants.CMD_WRITE_TIME, 0x04, (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenTimeTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenAutoOffTime() {
        BLELogUtil.d("PenCommAgent", "ReqPenAutoOffTime ...");
        byte[] command = new byte[]{Constants.CMD_READ_AUTOOFFTIME, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenAutoOffTimeTimeOutRunnable, TIME_OUT);
    }


    private void WritePenAutoOffTime(int second) {
        BLELogUtil.d("PenCommAgent", "WritePenAutoOffTime ...");
        byte[] command = new byte[]{Constants.CMD_WRITE_AUTOOFFTIME, 0x02, (byte) second, (byte) (second >> 8)};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenAutoOffTimeTimeOutRunnable, TIME_OUT);
    }



    private void WritePenFactoryRst() {
        BLELogUtil.d("PenCommAgent", "WritePenFactoryRst ...");
        byte[] command = new byte[]{Constants.CMD_WRITE_FACTORYRESET, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenFactoryRstTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenUsedMem() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] command = new byte[]{Constants.CMD_READ_USEDMEM, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenUsedMemTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenAutoOnMode() {
        BLELogUtil.d("PenCommAgent", "ReqPenAutoOnMode ...");
        byte[] command = new byte[]{Constants.CMD_READ_AUTOONMODE, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenAutoOnModeTimeOutRunnable, TIME_OUT);
    }


    private void WritePenAutoOnMode(boolean isAuto) {
        BLELogUtil.d("PenCommAgent", "WritePenAutoOnMode ..." + isAuto);
        byte[] autoExtraBytes = new byte[1];
        autoExtraBytes[0] = (byte) (isAuto ? 0x01 : 0x00);
        int allCmdLen = 1 + 1 + 1;
        byte[] command = new byte[allCmdLen];
        command[0] = Constants.CMD_WRITE_AUTOONMODE;
        command[1] = (byte) autoExtraBytes.length;
        command[2] = autoExtraBytes[0];
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenAutoOnModeTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenBeep() {
        BLELogUtil.d("PenCommAgent", "ReqPenBeep ...");
        byte[] command = new byte[]{Constants.CMD_READ_BEEP, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenBeepTimeOutRunnable, TIME_OUT);

    }


    private void WritePenBeep(boolean isBeep) {
        BLELogUtil.d("PenCommAgent", "WritePenBeep ..." + isBeep);
        byte[] beepExtraBytes = new byte[1];
        beepExtraBytes[0] = (byte) (isBeep ? 0x01 : 0x00);
        int allCmdLen = 1 + 1 + 1;
        byte[] command = new byte[allCmdLen];
        command[0] = Constants.CMD_WRITE_BEEP;
        command[1] = (byte) beepExtraBytes.length;
        command[2] = beepExtraBytes[0];
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenBeepTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenSensitivity() {
        BLELogUtil.d("PenCommAgent", "ReqPenSensitivity ...");
        byte[] command = new byte[]{Constants.CMD_READ_SENSITIVITY, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenSensitivityTimeOutRunnable, TIME_OUT);
    }


    private void WritePenSensitivity(int percent) {
        BLELogUtil.d("PenCommAgent", "WritePenSensitivity ..." + percent);
        byte[] command = new byte[]{Constants.CMD_WRITE_SENSITIVITY, 0x01, (byte) percent};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenSensitivityTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenLED() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] command = new byte[]{Constants.CMD_READ_LED, 0x01, (byte) 0xFF};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenLEDTimeOutRunnable, TIME_OUT);
    }

    /**
     * 读取客户id
     */
    private void ReqCustomerID() {
        BLELogUtil.d("PenCommAgent", "ReqCustomerID ...");
        byte[] cmdPack = new byte[]{Constants.CMD_CUSTOMER_ID, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
    }


    private void ReqPenType() {
        BLELogUtil.d("PenCommAgent", "ReqPenType ...");
        byte[] cmdPack = new byte[]{Constants.READ_PEN_TYPE, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenTypeTimeOutRunnable, TIME_OUT);
    }


    private void writePenDotType(byte type) {
        BLELogUtil.d("PenCommAgent", "writePenDotType ..." + type);
        byte[] cmdPack = new byte[]{Constants.WRITE_PEN_DATATYPE, 0x01, type};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenDotTypeTimeOutRunnable, TIME_OUT);
    }


    private void writePenEnableLED(Boolean type) {
        BLELogUtil.d("PenCommAgent", "writePenEnableLED ..." + type);
        byte[] cmdPack = new byte[3];
        cmdPack[0] = Constants.WRITE_PENENABLE_LED;
        cmdPack[1] = 1;
        if (type) {
            cmdPack[2] = 1;
        } else {
            cmdPack[2] = 0;
        }
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenEnableLEDTimeOutRunnable, TIME_OUT);
    }


    /**
     * 写触点参数
     */
    private void writePenPointPara() {
        BLELogUtil.d("PenCommAgent", "writePenPointPara ...");
        byte[] cmdPack = new byte[]{Constants.WRITE_PENPOINT_PARA, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
    }


    /**
     * 升级固件
     */
    private void writePenOTA() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] cmdPack = new byte[]{Constants.WRITE_OTA_PARA, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
    }


    private void ReqPenDataType() {
        BLELogUtil.d("PenCommAgent", "ReqPenDataType ...");
        byte[] cmdPack = new byte[]{Constants.READ_PEN_DATATYPE, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenDataTypeTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenEnableLED() {
        BLELogUtil.d("PenCommAgent", "ReqPenEnableLED ...");
        byte[] cmdPack = new byte[]{Constants.READ_PENENABLE_LED, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenEnableLEDTimeOutRunnable, TIME_OUT);
    }


    private void ReqPenDotType() {
        BLELogUtil.d("PenCommAgent", "ReqPenDotType ...");
        byte[] cmdPack = new byte[]{Constants.READ_PEN_DOTTYPE, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenDotTypeTimeOutRunnable, TIME_OUT);
    }


    /**
     * 设置客户ID
     */
    private void WriteCustomerID(int pageStart, int pageEnd) {
        BLELogUtil.d("PenCommAgent", "WriteCustomerID ..." + pageStart + "," + pageEnd);
        byte[] cmdPack = new byte[]{Constants.CMD_WRITE_CUSTOMERID, 0x04, (byte) pageStart, (byte) (pageStart >> 8), (byte) pageEnd, (byte) (pageEnd >> 8)};
        sendCommand(cmdPack);
    }


    /**
     * 读取笔OID3Format
     */
    private void ReqOID3Format() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] cmdPack = new byte[]{Constants.CMD_READ_OIDFORMAT, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
    }


    /**
     * 读取笔压感
     */
    private void ReqPenPressure() {
        BLELogUtil.d("PenCommAgent", "ReqPenPressure ...");
        byte[] cmdPack = new byte[]{Constants.CMD_READ_PRESSURE, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenPressureTimeOutRunnable, TIME_OUT);
    }


    /**
     * 写OID3format
     */
    private void WriteOID3Format(int ecoSys, int pageCount, int subCount) {
        BLELogUtil.d("PenCommAgent", "WriteOID3Format ..." + ecoSys + "," + pageCount + "," + subCount);
        byte[] cmdPack = new byte[]{Constants.CMD_WRITE_OIDFORMAT, 0x03, (byte) ecoSys, (byte) pageCount, (byte) subCount};
        sendCommand(cmdPack);
    }


    /**
     * 设置笔的各种灯光
     */
    private void WritePenLED(int lightType) {
        BLELogUtil.d("PenCommAgent", "" + lightType);
        byte[] cmdPack = new byte[]{Constants.CMD_WRITE_LED, 0x01, (byte) lightType};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mSetPenLEDTimeOutRunnable, TIME_OUT);
    }


    /**
     * 请求笔端离线数据
     */
    private void ReqPenOffLineDataList() {
        BLELogUtil.d("PenCommAgent", "ReqPenOffLineDataList ...");
        byte[] cmdPack = new byte[]{Constants.CMD_OFFLINE_INFO, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mReqPenOffLineDataListTimeOutRunnable, TIME_OUT);
    }


    /*
     * 开始或停止传输离线数据
     */
    private void WritePenOffLineTransfer(boolean nStart) {
        BLELogUtil.d("PenCommAgent", "WritePenOffLineTransfer ..." + nStart);
        byte[] cmdPack;
        if (nStart) {
            bIsStopOffline = false;
            cmdPack = new byte[]{Constants.CMD_WRITE_OFFLINE_UPLOAD, 0x01, 0x01};
            sendCommand(cmdPack);
            mDelayHandler.postDelayed(mStartPenOffLineTransferTimeOutRunnable, TIME_OUT);
        } else {
            bIsStopOffline = true;
            cmdPack = new byte[]{Constants.CMD_WRITE_OFFLINE_UPLOAD, 0x01, 0x00};
            sendCommand(cmdPack);
            mDelayHandler.postDelayed(mStopPenOffLineTransferTimeOutRunnable, TIME_OUT);
        }
    }


    /**
     * 删除笔内的所有离线笔记数据
     */
    private void DeleteOfflineData() {
        BLELogUtil.d("PenCommAgent", "DeleteOfflineData ...");
        byte[] cmdPack = new byte[]{Constants.CMD_OFFLINE_DELET, 0x01, (byte) 0xFF};
        sendCommand(cmdPack);
        mDelayHandler.postDelayed(mDeleteOfflineDataTimeOutRunnable, TIME_OUT);
    }


    /**
     * 确认接收完毕
     */
    private void WritePenOffLineConfirm(boolean bEnd) {
        BLELogUtil.d("PenCommAgent", "WritePenOffLineConfirm ..." + bEnd);
        byte[] cmdPack;
        if (bEnd) {
            cmdPack = new byte[]{Constants.CMD_OFFLINE_COMFIRM, 0x01, 0x01};
            sendCommand(cmdPack);
        } else {
            cmdPack = new byte[]{Constants.CMD_OFFLINE_COMFIRM, 0x01, 0x00};
            sendCommand(cmdPack);
        }
    }


    private void WriteOfflineDataPauseOrContinue(boolean bWork) {
        BLELogUtil.d("PenCommAgent", "WriteOfflineDataPauseOrContinue ...");
        byte[] cmdPack = new byte[3];
        cmdPack[0] = Constants.CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE;
        cmdPack[1] = 1;
        if (bWork) {
            cmdPack[2] = 1;
            bIsStopOffline = false;
            bIsContinueOffline = true;
            mDelayHandler.postDelayed(mContinueOfflineDataTransferTimeOutRunnable, TIME_OUT);
        } else {
            cmdPack[2] = 0;
            bIsStopOffline = true;
            mDelayHandler.postDelayed(mPauseOfflineDataTransferTimeOutRunnable, TIME_OUT);
        }
        sendCommand(cmdPack);
    }


    /*
     * 离线数据保存和取消保存
     */
    private void WritePenSaveOfflineData(boolean bSave) {
        BLELogUtil.d("PenCommAgent", "WritePenSaveOfflineData ..." + bSave);
        byte[] cmdPack;
        if (bSave) {
            cmdPack = new byte[]{Constants.CMD_WRITE_PEN_SAVE_OFFLINE_DATA, 0x01, 0x01};
            sendCommand(cmdPack);
        } else {
            cmdPack = new byte[]{Constants.CMD_WRITE_PEN_SAVE_OFFLINE_DATA, 0x01, 0x00};
            sendCommand(cmdPack);
        }
    }


    /**
     * USB开启或关闭
     */
    @Deprecated
    private void WriteUsbEnable(int status) {
        BLELogUtil.d("PenCommAgent", "WriteUsbEnable ...");
        byte[] cmdPack = new byte[0];
        if (status == 0) {
            cmdPack = new byte[]{Constants.CMD_WRITE_USB, 0x01, 0x00};
        } else if (status == 1) {
            cmdPack = new byte[]{Constants.CMD_WRITE_USB, 0x01, 0x01};
        } else if (status == 2) {
            cmdPack = new byte[]{Constants.CMD_WRITE_USB, 0x01, 0x02};
        }
        sendCommand(cmdPack);
    }


    /**
     * 将字节转换为mac字符串
     */
    private String MacBytesToHexString(byte[] bytes, int length) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        if (length >= bytes.length) {
            length = bytes.length;
        }
        for (int i = 0; i < length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }

            stringBuilder.append(hv);
            if (i < 5)
                stringBuilder.append(":");
        }

        return stringBuilder.toString();
    }


    //计算偏差
    private double AngleToOffsetX(int a) {
        a = (a + ANGLEOFFSET) % 360;
        return PENLEN_DISTANCE * Math.cos(a * Math.PI / 180) / XDIST_PERUNIT;

    }


    //计算偏差
    private double AngleToOffsetY(int a) {
        a = (a + ANGLEOFFSET) % 360;
        return PENLEN_DISTANCE * Math.sin(a * Math.PI / 180) * -1 / YDIST_PERUNIT;
    }


    /**计算两角度的差值*/
    private int AngleDifferent(int a, int b) {
        int diff = Math.abs(a - b);
        if (diff > 180)
            return 360 - diff;
        else
            return diff;
    }


    private int outputForce(int inputF) {
        int outputF = 0;
        switch (mPenSensitivity) {
            case 0:
                if (inputF <= 255) {
                    outputF = inputF * 4;
                } else {
                    outputF = 1023;
                }
                break;
            case 1:
                if (inputF <= 511) {
                    outputF = inputF * 2;
                } else {
                    outputF = 1023;
                }
                break;
            case 2:
                outputF = inputF;
                break;
            case 3:
                if (inputF != 0) {
                    outputF = inputF / 2;
                    if (outputF == 0) {
                        outputF = 1;
                    }
                } else {
                    outputF = 0;
                }
                break;
            case 4:
                if (inputF != 0) {
                    outputF = inputF / 4;
                    if (outputF == 0) {
                        outputF = 1;
                    }
                } else {
                    outputF = 0;
                }
                break;
            default:
                outputF = inputF;//default no zoom
                break;
        }
        return outputF;
    }


    /** 解析笔动dot */
    private void penStrokeDot(byte[] strokes, Boolean isOnline, Boolean isOID4) {
        Dot w_dotPenData = new Dot();
        w_dotPenData.SectionID = ((strokes[1] & 0xFF) * 256 + (strokes[3] & 0xFF)) / 1024;
        w_dotPenData.OwnerID = (strokes[2] & 0xFF);
        w_dotPenData.BookID = ((strokes[1] & 0xFF) * 256 + (strokes[3] & 0xFF)) % 1024;
        w_dotPenData.Counter = (strokes[0] & 0xFF);
        w_dotPenData.PageID = (strokes[4] & 0xFF);
        w_dotPenData.x = (strokes[5] & 0xFF) + (strokes[6] & 0xFF) * 256;
        w_dotPenData.fx = (strokes[7] & 0xFF) * 100 / 128;
        w_dotPenData.y = (strokes[8] & 0xFF) + (strokes[9] & 0xFF) * 256;
        w_dotPenData.fy = (strokes[10] & 0xFF) * 100 / 128;
        w_dotPenData.force = (strokes[12] & 0xFF) * 256 + (strokes[11] & 0xFF);
        int curAngle = strokes[19] & 0xFF | (strokes[20] << 8) & 0xFF00;

        Log.i("PenCommAgent", "" + curAngle);

        w_dotPenData.angle = curAngle;
        if (w_dotPenData.PageID >= 0 && w_dotPenData.BookID >= 0) {
            if (gXYDataFormat == 0 || gXYDataFormat == 2) {
                int GBPageID = w_dotPenData.BookID * 256 + w_dotPenData.PageID;
                int id_col = GBPageID / 74;
                int id_row = GBPageID % 74;
                w_dotPenData.x = w_dotPenData.x + id_row * 221;
                w_dotPenData.y = w_dotPenData.y + id_col * 217;
                w_dotPenData.BookID = 0;
                w_dotPenData.PageID = 0;
                if (gXYDataFormat == 2) {
                    int gbidnew = w_dotPenData.x / 315;
                    w_dotPenData.x = w_dotPenData.x % 315;
                    gbidnew = gbidnew + (w_dotPenData.y / 309) * 52;
                    w_dotPenData.BookID = gbidnew / 256;
                    w_dotPenData.PageID = gbidnew % 256;
                    w_dotPenData.y = w_dotPenData.y % 309;
                }
            }
            w_dotPenData.timelong = ((long) (strokes[13] & 0xFF) + ((strokes[14] & 0xFF) << 8) + ((strokes[15] & 0xFF) << 16) + ((strokes[16] & 0xFF) << 24)) * 1000L + (strokes[17] & 0xFF) + ((strokes[18] & 0xFF) << 8);
            w_dotPenData.force = outputForce(w_dotPenData.force);
            if (!firstDot && (w_dotPenData.force > 0)) {
                gAngleOffsetX = AngleToOffsetX(curAngle);
                gAngleOffsetY = AngleToOffsetY(curAngle);
                gCurAngle = curAngle;
                gPAngle = curAngle;
            } else {
                int diff = AngleDifferent(curAngle,  gCurAngle);
                int Preschange = AngleDifferent(curAngle, gPAngle);
                if (diff > 45 && Preschange < 5) {
                    gAngleOffsetX = AngleToOffsetX(curAngle);
                    gAngleOffsetY = AngleToOffsetY(curAngle);
                    gCurAngle = curAngle;
                }
                if (Preschange < 10) {
                    gPAngle = curAngle;
                }
            }
            //笔角度差补偿
            goxa = (int) gAngleOffsetX;
            goxb = (int) ((gAngleOffsetX - goxa) * 100);
            goya = (int) gAngleOffsetY;
            goyb = (int) ((gAngleOffsetY - goya) * 100);
            w_dotPenData.x = w_dotPenData.x - goxa;
            w_dotPenData.fx = w_dotPenData.fx - goxb;
            if (w_dotPenData.fx < 0) {
                w_dotPenData.fx += 100;
                w_dotPenData.x--;
                if (w_dotPenData.x < 0)
                    w_dotPenData.x = 0;
            } else if (w_dotPenData.fx >= 100) {
                w_dotPenData.fx -= 100;
                w_dotPenData.x++;
            }
            w_dotPenData.y = w_dotPenData.y - goya;
            w_dotPenData.fy = w_dotPenData.fy - goyb;
            if (w_dotPenData.fy < 0) {
                w_dotPenData.fy += 100;
                w_dotPenData.y--;
                if (w_dotPenData.y < 0)
                    w_dotPenData.y = 0;
            } else if (w_dotPenData.fy >= 100) {
                w_dotPenData.fy -= 100;
                w_dotPenData.y++;
            }//笔角度差补偿
            sendDot(w_dotPenData, isOnline);
        }
    }


    private void sendDot(Dot tmpDot, boolean isOnline) {
        Log.i("PenCommAgent", "=======draw dot=======down gCurBookID = " + gCurBookID +", gCurPageID = " + gCurPageID + ",firstDot==" + firstDot + ",counter==" + tmpDot.Counter);
        if (tmpDot.x < 0) {
            tmpDot.x = 0;
        }
        if (tmpDot.y < 0) {
            tmpDot.y = 0;
        }
        if (tmpDot.force > 0) {
            if (!firstDot) {
                firstDot = true;
                gCurBookID = tmpDot.BookID;
                gCurPageID = tmpDot.PageID;
                tmpDot.type = Dot.DotType.PEN_DOWN;
                lastDot = tmpDot;
                lastDistance = 1;
            } else {
                if (gCurPageID != tmpDot.PageID || gCurBookID != tmpDot.BookID) {
                    return;
                }
                gCurBookID = tmpDot.BookID;
                gCurPageID = tmpDot.PageID;
                tmpDot.type = Dot.DotType.PEN_MOVE;
                lastDistance = Math.max(Math.abs(tmpDot.x + tmpDot.fx / 100.0 - lastDot.x - lastDot.fx / 100.0), Math.abs(tmpDot.y + tmpDot.fy / 100.0 - lastDot.y - lastDot.fy / 100.0)) + 1;
                lastDot = tmpDot;
            }
        } else {
            if (firstDot) {
                distance = Math.max(Math.abs(tmpDot.x + tmpDot.fx / 100.0 - lastDot.x - lastDot.fx / 100.0), Math.abs(tmpDot.y + tmpDot.fy / 100.0 - lastDot.y - lastDot.fy / 100.0)) + 1;
                if (distance / lastDistance > 5 && lastDistance < 40) {
                    tmpDot.x = lastDot.x;
                    tmpDot.fx = lastDot.fx;
                    tmpDot.y = lastDot.y;
                    tmpDot.fy = lastDot.fy;
                }
                firstDot = false;
                tmpDot.type = Dot.DotType.PEN_UP;
                lastDot = tmpDot;
            }
        }
        if (tmpDot.type == null && tmpDot.force == 0)
            return;
        if (IsStrokeCorrector) {
            for (Dot dot : this.check.CheckDot(tmpDot)) {
                if (isOnline)
                    pensignal.onReceiveDot(dot);
                else
                    pensignal.onReceiveOfflineStrokes(dot);
            }
        } else {
            if (isOnline)
                pensignal.onReceiveDot(tmpDot);
            else
                pensignal.onReceiveOfflineStrokes(tmpDot);
        }
    }

    /*
     * Decodes notification packets that arrive from a pen and turns each one into a typed callback on
     * a shared static TQLPenSignal listener. A packet holds a command byte at index 0, usually a
     * length or kind byte at index 1, and its payload from index 2 on. penNotifyCommand switches on
     * the command byte, copies decoded values into the shared PenStatus object, and then removes the
     * matching timeout Runnable from mDelayHandler, so a reply only cancels a timeout that was posted
     * before it arrived. Offline-transfer flags and the all-status chain (bIsReqAllStatus, req_step)
     * carry over between packets and change how later replies are reported. hasLength guards the
     * variable-length payloads and logs packets that are too short.
     */
    /**
     * Decodes a notification packet from the pen and dispatches it to the pen signal callback.
     */
    private void penNotifyCommand(byte[] buffer) {
        // Shared by the battery case (charging flag) and the auto-on-mode case (mode flag).
        Boolean bCharging;
        // Three bytes make every single-byte payload read at buffer[2] valid; cases with longer
        // payloads check further with hasLength.
        if (buffer == null || buffer.length < 3) {
            BLELogUtil.e("PenCommAgent", "penNotifyCommand packet too short");
            return;
        }
        Log.i("PenCommAgent", "penNotifyCommand ======= " + BLEByteUtil.bytesToHexString(buffer));
        byte cmd = buffer[0];
        // Checked after logging, so every packet is still logged even with no listener.
        if (pensignal == null) {
            BLELogUtil.e("PenCommAgent", "penSignal Callback is null");
            return;
        }
        switch (cmd) {
            // Set replies follow one convention: payload byte 0 means success and any other value
            // means failure; for example {-93, 1, 0} gives true and {-93, 1, 2} gives false.
            case Constants.NOTIFY_NAME_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_NAME_STATUS:" + bsuccess);
                pensignal.onPenNameSetupResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenNameTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_SENSITIVITY: {
                byte bSens = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_SENSITIVITY:" + bSens);
                // Kept both in this field and in status, so the value stays readable after status
                // is reported.
                mPenSensitivity = bSens;

                status.mPenSensitivity = bSens;
                pensignal.onReceivePenSensitivity(bSens);
                mDelayHandler.removeCallbacks(mReqPenSensitivityTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_SENSITIVITY_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_SENSITIVITY_STATUS:" + bsuccess);
                pensignal.onPenSensitivitySetUpResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenSensitivityTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_MAC: {
                // The byte at index 1 is the payload size; for example buffer[1] = 6 requires at
                // least 8 bytes, or the packet is dropped and the MAC timeout stays pending.
                int len = buffer[1] & 0xff;
                if (!hasLength(buffer, 2 + len)) {
                    break;
                }
                byte[] MAC = new byte[len];
                System.arraycopy(buffer, 2, MAC, 0, len);
                String strMAC = MacBytesToHexString(MAC, len);
                Log.e("PenCommAgent", "NOTIFY_MAC:" + strMAC);
                status.mPenMac = strMAC;
                pensignal.onReceivePenMac(strMAC);
                mDelayHandler.removeCallbacks(mReqPenMacTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_CMD_WRITE_USB: {
                // Only stored; no callback is fired and no timeout is removed.
                int StatusUSB = buffer[2] & 0xFF;
                Log.e("PenCommAgent", "NOTIFY_CMD_WRITE_USB :" + StatusUSB);
                status.mUsbStatus = StatusUSB;
                break;
            }
            case Constants.NOTIFY_NAME: {
                // The name payload is decoded as UTF-8; if the exception branch were taken,
                // strName would stay null and null would be stored and reported.
                int len = buffer[1] & 0xff;
                if (!hasLength(buffer, 2 + len)) {
                    break;
                }
                byte[] Name = new byte[len];
                System.arraycopy(buffer, 2, Name, 0, len);

                String strName = null;
                try {
                    strName = new String(Name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.e("PenCommAgent", "NOTIFY_NAME:" + strName);
                status.mPenName = strName;
                pensignal.onReceivePenName(strName);
                mDelayHandler.removeCallbacks(mReqPenNameTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_FIRMWARE: {
                int len = buffer[1] & 0xff;
                if (!hasLength(buffer, 2 + len)) {
                    break;
                }
                byte[] firmware = new byte[len];
                System.arraycopy(buffer, 2, firmware, 0, len);

                // Unlike the name case, this uses the platform default charset.
                String strFirmware = new String(firmware);
                Log.e("PenCommAgent", "NOTIFY_FIRMWARE:" + strFirmware);
                status.mBtFirmware = strFirmware;
                pensignal.onReceivePenBtFirmware(strFirmware);
                mDelayHandler.removeCallbacks(mReqPenFirmwareTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_BATTERY: {
                if (!hasLength(buffer, 4)) {
                    break;
                }
                // buffer[2] is the level and buffer[3] is the charging flag; only the value 1
                // means charging.
                byte cBattery = (byte) (buffer[2] & 0xff);
                if (buffer[3] == 1) {
                    bCharging = true;
                } else {
                    bCharging = false;
                }
                Log.e("PenCommAgent", "NOTIFY_BATTERY:" + cBattery + ",PEN_CHARGING:" + bCharging);
                status.mPenBattery = cBattery;
                pensignal.onReceivePenBattery(cBattery, bCharging);
                mDelayHandler.removeCallbacks(mReqPenBatteryTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_USEDMEM: {
                // Needs no hasLength check, since the three-byte minimum already covers buffer[2].
                byte cMemory = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_USEDMEM:" + cMemory);
                status.mPenMemory = cMemory;
                pensignal.onReceivePenMemory(cMemory);
                mDelayHandler.removeCallbacks(mReqPenUsedMemTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_TIME: {
                if (!hasLength(buffer, 6)) {
                    break;
                }
                // Little-endian 32-bit seconds in bytes 2 to 5; for example 0x10, 0x27, 0x00, 0x00
                // gives 0x2710 = 10000.
                long lTime = (((((buffer[2] & 0xff) | (buffer[3] << 8 & 0xff00)) | (buffer[4] << 16 & 0xff0000)) | (buffer[5] << 24 & 0xff000000))) & 0xffffffff;
                Log.e("PenCommAgent", "NOTIFY_TIME:" + lTime);
                //若第一次，进行时间差计算
                if (bFirstRTC && bAutoRTC) {
                    bFirstRTC = false;
                    long currTime = System.currentTimeMillis();
                    // pen time counts seconds from 2010-01-01 00:00 (UTC+8)
                    long penCurrTime = (lTime + 1262275200L) * 1000L;
                    // Positive when the phone clock is ahead of the pen clock.
                    firstTRCdiffTime = currTime - penCurrTime;
                }

                status.mPenTime = lTime;
                pensignal.onReceivePenTime(lTime);
                mDelayHandler.removeCallbacks(mReqPenTimeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_TIME_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_TIME_STATUS:" + bsuccess);
                pensignal.onPenTimetickSetupResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenTimeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_AUTOOFFTIME: {
                if (!hasLength(buffer, 4)) {
                    break;
                }
                byte[] data = new byte[2];
                System.arraycopy(buffer, 2, data, 0, 2);
                // The two bytes are combined little-endian; for example 30, 0 gives 30 and
                // 30, 1 gives 286.
                int lTime = (data[0] & 0xff) | (data[1] << 8 & 0xff00);
                Log.e("PenCommAgent", "NOTIFY_AUTOOFFTIME:" + lTime);
                status.mPenAutoOffTime = lTime;
                pensignal.onReceivePenAutoOffTime(lTime);
                mDelayHandler.removeCallbacks(mReqPenAutoOffTimeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_AUTOOFFTIME_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_AUTOOFFTIME_STATUS:" + bsuccess);
                pensignal.onPenAutoShutdownSetUpResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenAutoOffTimeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_AUTOONMODE: {
                // bCharging is reused here to hold the auto-power-on mode, and only the value 1
                // means on.
                if (buffer[2] != 1) {
                    bCharging = false;
                } else {
                    bCharging = true;
                }
                Log.e("PenCommAgent", "NOTIFY_AUTOONMODE:" + bCharging);
                status.mPenPowerOnMode = bCharging;
                pensignal.onReceivePenAutoPowerOnModel(bCharging);
                mDelayHandler.removeCallbacks(mReqPenAutoOnModeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_AUTOONMODE_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_AUTOONMODE_STATUS:" + bsuccess);
                pensignal.onPenAutoPowerOnSetUpResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenAutoOnModeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_BEEP: {
                Boolean bBeep = false;
                // Only the value 1 means the beep is on.
                if (buffer[2] == 1) {
                    bBeep = true;
                }
                Log.e("PenCommAgent", "NOTIFY_BEEP:" + bBeep);
                status.mPenBeep = bBeep;
                pensignal.onReceivePenBeepModel(bBeep);
                mDelayHandler.removeCallbacks(mReqPenBeepTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_BEEP_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_BEEP_STATUS:" + bsuccess);
                pensignal.onPenBeepSetUpResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenBeepTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_FACTORYRESET_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_FACTORYRESET_STATUS:" + bsuccess);
                pensignal.onPenFactoryResetSetUpResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenFactoryRstTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_OFFLINE_INFO: {
                if (!hasLength(buffer, 6)) {
                    break;
                }
                byte[] data = new byte[4];
                System.arraycopy(buffer, 2, data, 0, 4);
                // Little-endian 32-bit count, then divided by 10 with integer division; for
                // example 0x64, 0, 0, 0 gives 100, which becomes 10.
                int tmp = (data[0] & 0xff | data[1] << 8 & 0xff00 | data[2] << 16 & 0xff0000 | data[3] << 24 & 0xff000000);
                tmp = tmp / 10;
                gOfflineNum = tmp;
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_INFO PEN_OFFLINELIST:" + tmp);
                pensignal.onOfflineDataList(tmp);
                mDelayHandler.removeCallbacks(mReqPenOffLineDataListTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_OFFLINE_COMFIRM_STATUS: {
                // Only logged; no callback and no timeout removal.
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_COMFIRM_STATUS:" + bsuccess);
                break;
            }
            case Constants.NOTIFY_OFFLINE_UPLOAD_STATUS: {
                // One packet answers both a start and a continue request, so bIsContinueOffline
                // chooses the callback and both timeouts are removed.
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_UPLOAD_STATUS:" + bsuccess + ",firstDot=" + firstDot);
                // A successful start clears the stop flag and restarts progress at 0.
                if (bsuccess) {
                    bIsStopOffline = false;
                    gProgressNum = 0;
                    Log.e("PenCommAgent", "OFFLINE Start Success");
                } else {
                    Log.e("PenCommAgent", "OFFLINE Start Failure");
                }

                if (bIsContinueOffline) {
                    pensignal.onPenContinueOfflineDataTransferResponse(bsuccess);
                } else {
                    pensignal.onStartOfflineDownload(bsuccess);
                }
                // Cleared so that the next upload-status reply is reported as a start unless the
                // flag is set again.
                bIsContinueOffline = false;

                mDelayHandler.removeCallbacks(mStartPenOffLineTransferTimeOutRunnable);
                mDelayHandler.removeCallbacks(mContinueOfflineDataTransferTimeOutRunnable);

                break;
            }

            case Constants.NOTIFY_OFFLINE_STOP_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_STOP_STATUS:" + bsuccess);
                // Only the callback and the timeout removal; no offline state changes here.
                pensignal.onStopOfflineDownload(bsuccess);
                mDelayHandler.removeCallbacks(mStopPenOffLineTransferTimeOutRunnable);
                break;
            }

            case Constants.NOTIFY_OFFLINE_PAUSE_STATUS: {

                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "111NOTIFY_OFFLINE_PAUSE_STATUS:" + bsuccess + ",gProgressNum=" + gProgressNum);

                // Only reports the result; gProgressNum appears in the logs but is left unchanged.
                pensignal.onPenPauseOfflineDataTransferResponse(bsuccess);

                Log.e("PenCommAgent", "222NOTIFY_OFFLINE_PAUSE_STATUS:" + bsuccess + ",gProgressNum=" + gProgressNum);
                mDelayHandler.removeCallbacks(mPauseOfflineDataTransferTimeOutRunnable);
                break;
            }

            case Constants.NOTIFY_OFFLINE_CONTINUE_STATUS: {

                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "111NOTIFY_OFFLINE_CONTINUE_STATUS:" + bsuccess);

                pensignal.onPenContinueOfflineDataTransferResponse(bsuccess);

                Log.e("PenCommAgent", "222NOTIFY_OFFLINE_CONTINUE_STATUS:" + bsuccess);

                // Also cleared here, so a later upload-status reply is not taken as a continue
                // response.
                bIsContinueOffline = false;

                mDelayHandler.removeCallbacks(mContinueOfflineDataTransferTimeOutRunnable);
                break;
            }

            case Constants.NOTIFY_OFFLINE_DELET_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_DELET_STATUS:" + bsuccess);
                // A successful delete sets the cached offline count to 0.
                if (bsuccess) {
                    gOfflineNum = 0;
                    Log.e("PenCommAgent", "OFFLINE DELET DATA Success");
                } else {
                    Log.e("PenCommAgent", "OFFLINE DELET DATA Failure");
                }
                pensignal.onPenDeleteOfflineDataResponse(bsuccess);
                mDelayHandler.removeCallbacks(mDeleteOfflineDataTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_OFFLINE_END_STATUS: {
                bIsStopOffline = true;
                // buffer[1] selects the packet form: 1 means a one-byte result at buffer[2], and
                // anything else means a two-byte little-endian value at bytes 2 and 3 that is only
                // logged.
                int status = buffer[1] & 0xff;
                if (status == 1) {
                    int a = buffer[2] & 0xff;
                    Boolean bsuccess = false;
                    if (a == 0) {
                        bsuccess = true;
                    }
                    // Copied into a final local so the anonymous Runnable can read it.
                    final boolean tmp = bsuccess;
                    Log.e("PenCommAgent", "NOTIFY_OFFLINE_END_STATUS:" + bsuccess);
                    // The finish callback and the 100 percent progress report both run one second
                    // later on mDelayHandler, in that order.
                    mDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pensignal.onFinishedOfflineDownload(tmp);
                            pensignal.onReceiveOfflineProgress(100);
                        }
                    }, 1000);
                } else {
                    // The two-byte form is dropped when shorter than four bytes; bIsStopOffline
                    // has already been set to true by then.
                    if (!hasLength(buffer, 4)) {
                        break;
                    }
                    int a1 = buffer[2] & 0xff;
                    int a2 = buffer[3] << 8 & 0xff00;
                    int a = a1 + a2;
                    Log.e("PenCommAgent", "NOTIFY_OFFLINE_END_STATUS:" + a);

                    // This form always reports a successful finish, one second later, and sends no
                    // progress callback.
                    mDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pensignal.onFinishedOfflineDownload(true);
                        }
                    }, 1000);
                }


                break;
            }
            case Constants.NOTIFY_WRITE_PENPOINT_PARA: {
                // Only logged; no callback and no timeout removal.
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_PENPOINT_PARA :" + bsuccess);
                break;
            }
            case Constants.NOTIFY_READ_OIDFORMAT: {
                // Needs 14 bytes; bit 7 of buffer[2] selects the code width: 1 takes bytes 8 to 13
                // (top byte masked to 6 bits, 46 bits in all), and 0 takes bytes 10 to 13 (top
                // nibble only, 28 bits).
                if (!hasLength(buffer, 14)) {
                    break;
                }
                int penOIDSize = (buffer[2] >> 7) & 0x01;
                long penID = 0;
                if (penOIDSize == 1) {
                    // The casts to long are needed for the 40- and 32-bit shifts, which would wrap
                    // on an int.
                    penID = ((((long) buffer[8]) << 40) & 0x3F0000000000L)
                            | (((long) buffer[9]) << 32 & 0xFF00000000L)
                            | (((long) buffer[10]) << 24 & 0xFF000000L) | (buffer[11] << 16 & 0xFF0000)
                            | (buffer[12] << 8 & 0xFF00) | (buffer[13] & 0xFF);
                } else {
                    if (penOIDSize == 0) {
                        penID = ((buffer[10] & 0x0F) << 24) | ((buffer[11] & 0xFF) << 16)
                                | ((buffer[12] & 0xFF) << 8) | (buffer[13] & 0xFF);
                    } else {
                        Log.e("PenCommAgent", "mPen_penOIDSize===" + penOIDSize);
                    }
                }
                Log.e("PenCommAgent", "penNotifyCommand NOTIFY_READ_OIDFORMAT:" + penID);
                // Returning here, and on bit 4 of buffer[2] below, leaves times and tmpElementCode
                // unchanged, so such reads neither count toward nor break a run of repeats.
                if (penID == 0) {
                    return;
                }
                int tmp = buffer[2] & 0xff;
                if ((tmp & 0x10) != 0) {
                    return;
                }

                ElementCode elementCode = new ElementCode();
                // The first read of a new code sets times to 0, and each identical read in a row
                // adds 1.
                if (tmpElementCode == penID) {
                    times++;
                } else {
                    times = 0;
                }
                tmpElementCode = penID;

                // low 16 bits are the index, the bytes above are SD, SC, SB, SA
                elementCode.index = (int) (penID % 0x10000);
                long S4 = penID / 0x10000;
                long S3 = S4 / 0x100;
                long S2 = S3 / 0x100;
                elementCode.SA = (int) ((S2 / 0x100) % 0x100);
                elementCode.SB = (int) (S2 % 0x100);
                elementCode.SC = (int) (S3 % 0x100);
                elementCode.SD = (int) ((S4) % 0x100);

                // report only after the same code was read three times in a row
                if (penID > 0 && times >= 2) {
                    pensignal.onReceiveElementCode(elementCode);
                }
                break;
            }
            case Constants.NOTIFY_CUSTOMER_ID: {
                if (!hasLength(buffer, 6)) {
                    break;
                }
                // Two little-endian 16-bit numbers at bytes 2 to 3 and 4 to 5, joined with a
                // space; for example 0x01, 0x00, 0x02, 0x00 gives "1 2"; only stored, with no
                // callback.
                int SNo = buffer[2] & 0xff;
                int num = buffer[3] << 8 & 0xff00;
                int sno = num | SNo;
                SNo = buffer[4] & 0xff;
                num = buffer[5] << 8 & 0xff00;
                num = num | SNo;
                String customerId = Integer.toString(sno) + " " + Integer.toString(num);
                Log.e("PenCommAgent", "NOTIFY_CUSTOMER_ID:" + customerId);
                status.mPenCustomer = customerId;
                break;
            }

            case Constants.NOTIFY_WRITE_CUSTOMERID: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_CUSTOMERID:" + bsuccess);
                break;
            }

            case Constants.NOTIFY_WRITE_OIDFORMAT: {

                break;
            }

            case Constants.NOTIFY_MCUFIRMWARE: {
                if (!hasLength(buffer, 6)) {
                    break;
                }
                // buffer[2] equal to 1 selects the R form built from bytes 4 and 5; any other
                // value selects the B form, which also appends byte 7 and so needs 8 bytes.
                int ff = buffer[2] & 0xff;
                String hard = "";
                int major = (buffer[4] & 0XFF);
                // major * 10 + minor; for example major 1 and minor 2 give 12 and "MCUF_R12",
                // while major 0 and minor 5 give 5, and the extra 0 in the prefix makes
                // "MCUF_R05".
                int hvsoft = major * 10 + (buffer[5] & 0XFF);
                if (ff != 1) {
                    if (!hasLength(buffer, 8)) {
                        break;
                    }
                    // Example of the B form: major 2, minor 3 and buffer[7] = 4 give "MCUF_B23_4".
                    int ss1 = buffer[7] & 0XFF;
                    if (major == 0) {
                        hard = "MCUF_B0" + hvsoft + "_" + ss1;
                    } else {
                        hard = "MCUF_B" + hvsoft + "_" + ss1;
                    }
                } else {
                    if (major == 0) {
                        hard = "MCUF_R0" + hvsoft;
                    } else {
                        hard = "MCUF_R" + hvsoft;
                    }
                }
                // Uses mPenType as it stands when this reply arrives, so the result depends on
                // whether a pen-type reply came earlier.
                if (mPenType == Constants.PEN_YX201) {
                    hard = "YX-201-" + hard;
                }

                Log.e("PenCommAgent", "NOTIFY_MCUFIRMWARE:" + hard);
                status.mPenMcuVersion = hard;
                pensignal.onReceivePenMcuVersion(hard);
                mDelayHandler.removeCallbacks(mReqMCUPenFirmwareTimeOutRunnable);
                break;
            }

            case Constants.NOTIFY_PEN_TYPE: {
                byte penType = (byte) (buffer[2] & 0xff);
                // Stored in the static field before setPenDisTanceAndAngle and the callbacks run,
                // so they all see the new type.
                mPenType = penType;
                setPenDisTanceAndAngle(mPenType);

                // For type 3 the offline list is requested at once, before the type callbacks
                // fire.
                if (mPenType == Constants.PEN_T101A) {
                    Log.e("PenCommAgent", "ReqPenOffLineDataList :" + mPenType);
                    ReqPenOffLineDataList();
                }

                Log.e("PenCommAgent", "NOTIFY_PEN_TYPE penType:" + penType);
                pensignal.onReceivePenTypeInt(mPenType);
                String strPenType = this.getPenTypeString(penType);
                status.mPenType = strPenType;
                pensignal.onReceivePenType(strPenType);
                mDelayHandler.removeCallbacks(mReqPenTypeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_WRITE_PEN_DATATYPE: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_PEN_DATATYPE :" + bsuccess);
                pensignal.onPenDotTypeResponse(bsuccess);
                mDelayHandler.removeCallbacks(mSetPenDotTypeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_WRITE_CHANGE_APPLED: {
                // Only reported to the listener; nothing is stored and no timeout is removed.
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_WRITE_CHANGE_APPLED :" + a);
                pensignal.onReceivePenHandwritingColor(a);
                break;
            }
            case Constants.NOTIFY_READ_PEN_DATATYPE: {
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_READ_PEN_DATATYPE :" + a);
                status.mPenDataType = a;
                // Reports the whole status object after storing the data type, whether or not an
                // all-status chain is in progress.
                pensignal.onReceivePenAllStatus(status);

                mDelayHandler.removeCallbacks(mReqPenDataTypeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_PEN_DOTTYPE: {
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_PEN_DOTTYPE :" + a);
                status.mPenDotType = a;
                pensignal.onReceivePenDotType(a);

                mDelayHandler.removeCallbacks(mReqPenDotTypeTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_PENENABLE_LED: {
                Boolean bEnable = false;
                int a = buffer[2] & 0xff;
                if (a == 1) {
                    bEnable = true;
                }
                Log.e("PenCommAgent", "NOTIFY_PENENABLE_LED :" + bEnable);
                status.mPenEnableLed = bEnable;
                pensignal.onReceivePenEnableLed(bEnable);
                // The whole status is reported on every LED-enable reply, so ending the chain
                // below needs no second report.
                pensignal.onReceivePenAllStatus(status);

                // Ends an all-status chain only when req_step is positive and bIsReqAllStatus is
                // true.
                if (req_step > 0 && bIsReqAllStatus) {
                    bIsReqAllStatus = false;
                    req_step = 0;
                }

                mDelayHandler.removeCallbacks(mReqPenEnableLEDTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_WRITE_PENENABLE_LED: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_PENENABLE_LED :" + bsuccess);

                // Although the log names the LED-enable write, the result goes to the LED colour
                // response callback.
                pensignal.onPenChangeLedColorResponse(bsuccess);

                mDelayHandler.removeCallbacks(mSetPenEnableLEDTimeOutRunnable);
                break;
            }


            case Constants.NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS: {

                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS :" + bsuccess);

                // Only the callback; no status field and no timeout.
                pensignal.onWritePenSaveOfflineDataResponse(bsuccess);
                break;
            }
            case Constants.NOTIFY_LED: {
                byte colorRGB = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_LED:" + colorRGB);
                status.mPenLedConfig = colorRGB;
                pensignal.onReceivePenLedConfig(colorRGB);

                // Unlike the LED-enable case, the whole status is reported here only when an
                // all-status chain is in progress.
                if (req_step > 0 && bIsReqAllStatus) {
                    bIsReqAllStatus = false;
                    req_step = 0;
                    pensignal.onReceivePenAllStatus(status);
                }

                mDelayHandler.removeCallbacks(mReqPenLEDTimeOutRunnable);
                break;
            }

            case Constants.NOTIFY_LED_STATUS: {
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_LED_STATUS:" + bsuccess);
                pensignal.onPenLedConfigResponse(bsuccess);

                mDelayHandler.removeCallbacks(mSetPenLEDTimeOutRunnable);
                break;
            }
            case Constants.NOTIFY_PRESSURE_VALUE: {
                if (!hasLength(buffer, 6)) {
                    break;
                }
                // Two little-endian 16-bit values, heavy at bytes 2 to 3 and light at 4 to 5; for
                // example 0xE8, 0x03 gives 1000.
                int HeavyPressure = (buffer[2] & 0xff) + (buffer[3] << 8 & 0xff00);
                int LightPressure = (buffer[4] & 0xff) + (buffer[5] << 8 & 0xff00);
                status.mPenTwentyPressure = HeavyPressure;
                status.mPenThirdPressure = LightPressure;
                pensignal.onReceivePresssureValue(HeavyPressure, LightPressure);

                mDelayHandler.removeCallbacks(mReqPenPressureTimeOutRunnable);
                break;
            }
            // Unknown command bytes are only logged; no state changes and no timeout is removed.
            default:
                Log.e("PenCommAgent", "unKnow Command");
                break;
        }
    }


    /**
     * True when the buffer holds at least length bytes; otherwise logs the packet in hex and
     * returns false, and callers then break before any callback or timeout removal.
     */
    private static boolean hasLength(byte[] buffer, int length) {
        if (buffer.length >= length) {
            return true;
        }
        Log.e("PenCommAgent", "packet too short: " + BLEByteUtil.bytesToHexString(buffer));
        return false;
    }

    /*
     * Keeps a MAC whitelist and an offline table in a SQLite database the caller supplies, measures
     * angles between points or vectors, and replays dot packets from a text file of hex bytes.
     * readTestData reads the file's lines through BLEFileUtil and cuts each line into 10-byte packets.
     * It hands each packet to split with false. The shared SimpleDateFormat parses the fixed reference
     * time and also formats dot timestamps for the test log. The insert and delete methods close the
     * database they are given, so the caller must reopen it before using it again.
     */
    /**
     * Counts whole seconds from the reference time parsed by format up to now; if parsing fails,
     * the error is only logged and the count stays at zero.
     */
    private void updateOfflineTime() {
        long g_timer = 0;
        try {
            Date d1 = format.parse("2010-01-01 00:00:00");
            // 距 2010-01-01 00:00:00 的秒数
            g_timer = (System.currentTimeMillis() - d1.getTime()) / 1000;
        } catch (Exception e) {
            Log.e("PenCommAgent", "error:" + e.getMessage());
        }
    }

    /**
     * True selects the whiteList table of MAC strings and false the offline table; "if not exists"
     * makes repeat calls harmless, and a null db does nothing.
     */
    private  void createTable(SQLiteDatabase db,Boolean list){
        String sql = "create table if not exists whiteList (mac CHAR(20))";
        if (list == false) {
            sql = "create table if not exists offline (data CHAR(50))";
        }

        if (db != null) {
            db.execSQL(sql);
        }
    }


    private  Boolean bIsExists(SQLiteDatabase db, String mac){
        String tableName="whiteList";
        Cursor cursor=null;
        Boolean bRet=false;
        if (db!=null) {
            // Every row is read and compared in Java, so a match must be exact and case-sensitive,
            // and the cost grows with the table; a null db returns false before any query.
            cursor = db.query(tableName, null, null, null, null, null, null);
        }else return bRet;

        if (cursor!=null){
            while (cursor.moveToNext()){
                String name=cursor.getString(cursor.getColumnIndex("mac"));

                if (name!=null&&name.equals(mac)){
                    bRet=true;
                    break;
                }
            }
            cursor.close();
            cursor=null;
        }

        return bRet;
    }


    private  void insert(SQLiteDatabase db,String mac,Boolean list) {
        String tableName = "offline";
        if (list) {
            tableName = "whiteList";
        }
        // A row is written only when list is true, and then into whiteList; with false nothing is
        // stored.
        if (list){
            ContentValues cv = new ContentValues();
            cv.put("mac", mac);
            if (db != null) {
                db.insert(tableName, null, cv);
                // The database is closed right after the insert, so the caller cannot use the same
                // handle again.
                db.close();
            }
        }

    }

    /**
     * Clears all offline rows but keeps the table, then closes db; a null or already closed db is
     * left untouched.
     */
    public void deleteOfflineTable(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.execSQL("delete from offline");
            Log.e("PenCommAgent","delete from database----");
            db.close();
        }
    }


    /**
     * 获取线角度
     */
    private double GetAngleAMB(double x1, double y1, double x2, double y2, double x3, double y3) {

        // Both vectors start at the middle point (x2,y2); for example (1,0),(0,0),(0,1) gives a=1,
        // b=0, c=0, d=1, a dot product of 0 and 90 degrees.
        double a = x1 - x2;
        double b = y1 - y2;
        double c = x3 - x2;
        double d = y3 - y2;

        double j = a * c + b * d;
        double k = (Math.sqrt((a * a) + (b * b))) * (Math.sqrt(c * c + d * d));

        // The result lies between 0 and 180 degrees; if either end point equals the middle one, k
        // is 0 and the result is NaN.
        double l = Math.acos(j / k);

        return l * 180 / Math.PI;
    }


    /**
     * 获取坐标角度
     * ----------->x
     * --|  |  |
     * --|  |  |
     * y
     */
    private double getAngleAMB(double x1, double y1, double x2, double y2) {
        // Both pairs are treated as vectors from the origin; (1,0) and (1,1) give n=1, j=1,
        // k≈1.414 and about 45 degrees, and a zero-length vector gives NaN.
        double n = x1 * x2 + y1 * y2;
        double j = Math.sqrt((x1 * x1) + (y1 * y1));
        double k = Math.sqrt(x2 * x2 + y2 * y2);

        return Math.acos(n / (j * k)) * 180 / Math.PI;
    }


    public void readTestData(String path) {

        if (path == null || path.equals("")) {
            return;
        }

        IsSaveLog = false;
        // 读取测试数据
        List<String> list;
        // Blank or whitespace-only lines are skipped, and only IOException is caught, so a bad hex
        // token propagates out of this method.
        try {
            list = BLEFileUtil.readFileToList(path);
            if (list != null && list.size() > 0) {
                for (int i = 0, len = list.size(); i < len; i++) {
                    if (list.get(i) != null && !list.get(i).trim().equals("")) {
                        splitReadTestData(list.get(i));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    // 解析10字节一组的Dot数据
    private void splitReadTestData(String hexStr) {
        String[] items = hexStr.split(" ");
        int length = items.length;
        int[] data = new int[length];
        byte[] bData = new byte[length];
        for (int i = 0; i < items.length; i++) {
            // Tokens must be hex bytes separated by single spaces; "ff" parses to 255 and narrows
            // to byte -1, and a non-hex token throws NumberFormatException.
            data[i] = Integer.parseInt(items[i], 16);
            bData[i] = (byte) (data[i]);
        }
        // A line is used only if its byte count is a multiple of 10: 20 tokens give two packets,
        // while 15 tokens are dropped entirely.
        if (length % 10 == 0) {
            int packageCount = length / 10;
            for (int i = 0; i < packageCount; i++) {
                byte[] dot = new byte[10];
                System.arraycopy(bData, 10 * i, dot, 0, 10);
                try {
                    // Each packet's exception is caught on its own, so later packets on the same
                    // line are still processed.
                    split(dot, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 保存Dots数据 -- 用于测试
     * 保存到 TQL/dot.txt
     */
    private void saveDotsToLog(Dot dot) {
        String datetime = "";
        try {
            Date d1 = format.parse("2010-01-01 00:00:00");
            // timelong is added as milliseconds after the reference time; if parsing fails,
            // datetime stays empty and the line is still written.
            Date d2 = new Date(d1.getTime() + dot.timelong);
            datetime = format.format(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each coordinate joins an integer part and hundredths, so x=12 with fx=34 is written as
        // 12.34.
        BLEFileUtil.writeTxtToFile("timer: " + datetime + " BookID: "
                        + dot.BookID + " PageID: " + dot.PageID
                        + " Counter: " + dot.Counter + "  pointX: "
                        + ((float) (dot.fx / 100.0) + dot.x)
                        + "  pointY: "
                        + ((float) (dot.fy / 100.0) + dot.y)
                        + "  force: " + dot.force + "  angle: " + dot.angle,
                "/mnt/sdcard/TQL/", "dot.txt");
    }

    /*
     * Filters the first four dots by comparing the distances between them and the turns along them,
     * marks which early dots are stray ("fly"), and compacts the kept points. All input and output
     * passes through shared fields. Before the call, gFirstDots[0..3] and gSPtX/gSPtY[0..3] must be
     * filled and gFlyDist, gThresholdUpAngle and gbFirstDotsUp must be set. Afterwards gbFirstDotsFly,
     * gSPtCnt, gx1..gy3, a possibly snapped gFirstDots[0] and isNeedFiveCheck carry the result. When
     * gbFirstDotsUp is set, gAbsXM/gAbsfx/gAbsYM/gAbsfy may also receive a corrected start point.
     */
    private void CheckFirstPtValidate_SplitData_4P() {
		int[] iDotAngle = new int[4];
		int i;

		// Resetting the flags here means a flag never carries over from an earlier call.
		for (i = 0; i < 4; i++) {
			pointX123[i] = gFirstDots[i].x + gFirstDots[i].fx / 128.f;
			pointY123[i] = gFirstDots[i].y + gFirstDots[i].fy / 128.f;
			iDotAngle[i] = gFirstDots[i].angle;
			gbFirstDotsFly[i] = false;
		}
		// ----------
		double D01, D12, D23, D02, D03, D13;
		int angle1, angle2, iAngle, iAngle0, iAngle1, iAngle2;
		double m, vR;

		// 1st, 2nd, and 3rd dots angle
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		// iAngle is the turn at dot 1; large values mean the path doubles back.
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		iAngle = AngleDifferent(angle1, angle2);

		// 01 vs 13
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[3], pointY123[3]);
		// Turn at dot 1 between 0→1 and 1→3.
		iAngle0 = AngleDifferent(angle1, angle2);
		// 02 vs 23
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[2], pointY123[2]);
		angle2 = PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]);
		// Turn at dot 2 between 0→2 and 2→3.
		iAngle1 = AngleDifferent(angle1, angle2);
		// 12 vs 23
		angle1 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		angle2 = PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]);
		// Turn at dot 2 between 1→2 and 2→3; a small value means 1, 2, 3 run nearly straight.
		iAngle2 = AngleDifferent(angle1, angle2);

		// Line distances
		D01 = (pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]);
		D01 = Math.sqrt(D01);
		// Zero distances become 1e-6 so the ratio tests never divide by zero; a repeated dot then
		// makes ratios huge, e.g. D12=0 and D01=2 give D01/D12 = 2,000,000.
		if (D01 == 0) D01 = 1.E-6;
		D02 = (pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]);
		D02 = Math.sqrt(D02);
		if (D02 == 0) D02 = 1.E-6;
		D03 = (pointX123[3] - pointX123[0]) * (pointX123[3] - pointX123[0]) + (pointY123[3] - pointY123[0]) * (pointY123[3] - pointY123[0]);
		D03 = Math.sqrt(D03);
		if (D03 == 0) D03 = 1.E-6;
		D12 = (pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]);
		D12 = Math.sqrt(D12);
		if (D12 == 0) D12 = 1.E-6;
		D13 = (pointX123[3] - pointX123[1]) * (pointX123[3] - pointX123[1]) + (pointY123[3] - pointY123[1]) * (pointY123[3] - pointY123[1]);
		D13 = Math.sqrt(D13);
		if (D13 == 0) D13 = 1.E-6;
		D23 = (pointX123[3] - pointX123[2]) * (pointX123[3] - pointX123[2]) + (pointY123[3] - pointY123[2]) * (pointY123[3] - pointY123[2]);
		D23 = Math.sqrt(D23);
		if (D23 == 0) D23 = 1.E-6;

		// Dot 3 lands back near dot 0 (closer than dots 1 and 2), the path doubles back at dots 1
		// and 2, and 1-2 is at most a third of 2-3 and 1-3: dots 1 and 2 are both dropped.
		if ((iAngle0 > 135) && (iAngle1 > 135) && (D03 < D01) && (D03 < D02) && (D23 / D12 >= 3) && (D13 / D12 >= 3) && D12 > 0.1 && D23 > 0.1 && D13 > 0.1) {
			gbFirstDotsFly[1] = true;
			gbFirstDotsFly[2] = true;
			// Moving slot 3 into slot 1 leaves dots 0 and 3 as the two survivors.
			gSPtX[1] = gSPtX[3];
			gSPtY[1] = gSPtY[3];
			gSPtCnt = 2;
			gx1 = gSPtX[0];
			gy1 = gSPtY[0];
			gx2 = gSPtX[3];
			gy2 = gSPtY[3];
			return;
		}

		// Dots 0-1 and 2-3 form two tight pairs far apart (D12 > 3). Only the flag is raised and
		// the method returns; buffers and gSPtCnt are left as they were.
		if (D02 / D01 > gFlyDist && D03 / D01 > gFlyDist && D12 / D01 > gFlyDist && D13 / D01 > gFlyDist &&
		D02 / D23 > gFlyDist && D03 / D23 > gFlyDist && D12 / D23 > gFlyDist && D13 / D23 > gFlyDist &&
		D01 > 1.e-3 && D23 > 1.0e-3 && D12 > 3.0) {
			isNeedFiveCheck = true;
			return;
		}

		// Same doubling-back shape as the first case, but 1-2 is not short compared with 2-3 and
		// 1-3, and 0-1 is longer than 1.5.
		if ((iAngle0 > 135) && (iAngle1 > 135) && (D03 < D01) && (D03 < D02) && (D23 / D12 < 3) && (D13 / D12 < 3) && (D12 / D02 < 3) && (D01 > 1.5)) {
			// Proceeds only when dots 0-2 are not all on one vertical or horizontal line, dots 1
			// and 2 differ, and the turn at dot 1 lies within 20..160.
			if (!((pointX123[0] == pointX123[1]) && (pointX123[1] == pointX123[2])) && !((pointY123[0] == pointY123[1]) && (pointY123[1] == pointY123[2])) && !((pointX123[1] == pointX123[2]) && (pointY123[1] == pointY123[2]))
					&& (iAngle >= 20 && iAngle <= 160)) {
				// Slope value for line 1-2
				if (pointX123[1] == pointX123[2]) {
					vR = (pointY123[2] - pointY123[1]) / 1.e-6;
				} else {
					vR = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
				}
				//--------
				m = pointY123[1] - (vR * pointX123[1]);    // intercept of line 1-2: y1 - slope * x1
				// New Y of the 1st point on line 1-2
				D02 = m + (vR * pointX123[0]);
				// New X of the 1st point on line 1-2
				D03 = (pointY123[0] - m) / vR;

				if (Math.abs(pointX123[0] - D03) > Math.abs(pointY123[0] - D02)) {
					gFirstDots[0].y = (int) D02;
					// (int) truncates, so for positive values the remainder scaled by 128 is the
					// 1/128 fraction.
					gFirstDots[0].fy = (int) (128.0 * (D02 - gFirstDots[0].y));
				} else {
					gFirstDots[0].x = (int) D03;
					gFirstDots[0].fx = (int) (128.0 * (D03 - gFirstDots[0].x));
				}

				float temp = gFirstDots[0].x + gFirstDots[0].fx / 128.0f;
				float temp_1 = gFirstDots[0].y + gFirstDots[0].fy / 128.0f;

				// Even after snapping, dot 0 counts as stray if it lies more than three times the
				// 1-2 distance from dot 1.
				if (Math.sqrt((pointX123[1] - temp) * (pointX123[1] - temp) + (pointY123[1] - temp_1) * (pointY123[1] - temp_1)) / D12 > 3.0) {
					gbFirstDotsFly[0] = true;
				}
			} else      // hovering or sharp turn
			{
				// Dot 0 is dropped and the buffer shifted down one slot here; the method returns
				// at the end of this branch, so the shift after this if/else does not run again.
				gbFirstDotsFly[0] = true;
				// Force both down shifts
				gSPtX[0] = gSPtX[1];
				gSPtY[0] = gSPtY[1];
				gSPtX[1] = gSPtX[2];
				gSPtY[1] = gSPtY[2];
				gSPtX[2] = gSPtX[3];
				gSPtY[2] = gSPtY[3];
				gSPtCnt = 3;

				if (gbFirstDotsUp) {
					gx1 = gSPtX[0];
					gy1 = gSPtY[0];
					gx2 = gSPtX[1];
					gy2 = gSPtY[1];
					gx3 = gSPtX[2];
					gy3 = gSPtY[2];
				} else {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
				}
				return;
			}
			// Runs after the snapping branch, dropping the oldest slot and taking the outputs from
			// slots 1..3 (or 2..3) before the shift.
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            }
            else {
            	gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            return;
		}

		AngleDifferent(iDotAngle[0], iDotAngle[1]);
		AngleDifferent(iDotAngle[1], iDotAngle[2]);
		AngleDifferent(iDotAngle[2], iDotAngle[0]);

		// 1st, 2nd, and 3rd dots angle
		angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
		angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
		// Recomputes the same turn as iAngle into the field used by the tests below.
		g2ndAngle = AngleDifferent(angle1, angle2);

		// Dot 0 is far from both dots 1 and 2 while those two sit close together, so dot 0 is the
		// candidate stray; the five alternatives trade ratio size against minimum gap and turn.
		if (D01 / D12 > 3 && D02 / D12 > 3 && g2ndAngle > 45 && D12 > 0.08      // rescue
				|| D01 / D12 > 5 && D02 / D12 > 5 && g2ndAngle > 30 && D12 > 0.1
				|| D01 / D12 > 15 && D02 / D12 > 15 && D12 > 0.08
				|| D01 / D12 > 10 && D02 / D12 > 10 && D12 > 0.6
				|| D01 / D12 > 3 && D02 / D12 > 3 && D01 / D23 > 3 && D01 > 1.5 && D12 < 0.6) {
			if (!((pointX123[0] == pointX123[1]) && (pointX123[1] == pointX123[2])) && !((pointY123[0] == pointY123[1]) && (pointY123[1] == pointY123[2])) && !((pointX123[1] == pointX123[2]) && (pointY123[1] == pointY123[2]))
					&& (g2ndAngle >= 20 && g2ndAngle <= 160)) {
				// Slope value for line 1-2
				if (pointX123[1] == pointX123[2]) {
					vR = (pointY123[2] - pointY123[1]) / 1.e-6;
				} else {
					vR = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
				}
				//--------
				m = pointY123[1] - (vR * pointX123[1]);    // intercept of line 1-2: y1 - slope * x1
				// New Y of the 1st point on line 1-2
				D02 = m + (vR * pointX123[0]);
				// New X of the 1st point on line 1-2
				D03 = (pointY123[0] - m) / vR;

				if (Math.abs(pointX123[0] - D03) > Math.abs(pointY123[0] - D02)) {
					gFirstDots[0].y = (int) D02;
					gFirstDots[0].fy = (int) (128.0 * (D02 - gFirstDots[0].y));
				} else {
					gFirstDots[0].x = (int) D03;
					gFirstDots[0].fx = (int) (128.0 * (D03 - gFirstDots[0].x));
				}

				float temp = gFirstDots[0].x + gFirstDots[0].fx / 128.0f;
				float temp_1 = gFirstDots[0].y + gFirstDots[0].fy / 128.0f;

				if (Math.sqrt((pointX123[1] - temp) * (pointX123[1] - temp) + (pointY123[1] - temp_1) * (pointY123[1] - temp_1)) / D12 > 3.0) {
					gbFirstDotsFly[0] = true;
				}
				// The snapped branch returns at once, so the later tests never see this case.
				gSPtCnt = 3;

				if (gbFirstDotsUp) {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
					gx3 = gSPtX[3];
					gy3 = gSPtY[3];
				} else {
					gx1 = gSPtX[2];
					gy1 = gSPtY[2];
					gx2 = gSPtX[3];
					gy2 = gSPtY[3];
				}
				gSPtX[0] = gSPtX[1];
				gSPtY[0] = gSPtY[1];
				gSPtX[1] = gSPtX[2];
				gSPtY[1] = gSPtY[2];
				gSPtX[2] = gSPtX[3];
				gSPtY[2] = gSPtY[3];
				return;
			} else      // hovering or sharp turn
			{
				// Unlike the snapped branch, this one does not return; the tests below still run,
				// and the dot-0 flag block below shifts the buffer down once.
				gbFirstDotsFly[0] = true;
				// Force both down shifts
				if (gbFirstDotsUp) {
					gx1 = gSPtX[1];
					gy1 = gSPtY[1];
					gx2 = gSPtX[2];
					gy2 = gSPtY[2];
					gx3 = gSPtX[3];
					gy3 = gSPtY[3];
				} else {
					gx1 = gSPtX[2];
					gy1 = gSPtY[2];
					gx2 = gSPtX[3];
					gy2 = gSPtY[3];
				}
				gSPtCnt = 3;
			}
		}

		// Dots 0 and 2 close together with dot 1 far from both, or a sharp reversal at dot 1: dot
		// 1 is taken as stray.
		if (D12 / D02 > 3 && D01 / D02 > 3 && g2ndAngle > 45 && D02 > 0.08
                || D12 / D02 > 15 && D01 / D02 > 15 && D02 > 0.06 || D12 / D02 > 100 && D01 / D02 > 100 && D02 > 0.03
                || D01 > 1 && D02 < D12 && g2ndAngle > 150
                || Math.max(D12 / D02, D01 / D02) * D02 > 3.5 && D02 > 2 && g2ndAngle > 45
                || Math.max(D12 / D02, D01 / D02) * D02 > 6.0 && D02 <= 0.03 && D01 > 3 && D12 > 3)
        {
            gbFirstDotsFly[1] = true;
        }

		// Fallback when neither 0 nor 1 was flagged. On a reversal beyond 135, whichever ratio
		// pattern matches picks dot 0 or dot 1.
		if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
			angle1 = PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
			angle2 = PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]);
			g2ndAngle = AngleDifferent(angle1, angle2);

			if (g2ndAngle > 135) {
				if (D01 / D12 > 3 && D12 / D02 > 3 && D12 > 0.08) {
					gbFirstDotsFly[0] = true;
				} else if (D12 / D02 > 3 && D01 / D02 > 3 && D02 > 0.08) {
					gbFirstDotsFly[1] = true;
				}
			}
		}

		// Dots 0 and 1 close and dot 2 far from both flags dot 2, unless 1-2 and 2-3 are of
		// similar length (ratio 0.66..1.5) and nearly straight, which reads as real movement.
		if ((D02 / D01 > 3 && D12 / D01 > 3 && iAngle > 45 && D12 > 1.5
                || D02 / D01 > 15 && D12 / D01 > 15 && D12 > 1.5) && !(D12 / D23 > 0.66 && (D12 / D23 < 1.5)
                && iAngle2 < 20))
        {
			gbFirstDotsFly[2] = true;
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];
            }
            // Slot 2 takes dot 3; slots 0 and 1 are kept, so the survivors are dots 0, 1, 3.
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
		}

		// The flag blocks below run in order 0, 1, 2, and each shifts the buffer already changed
		// by the earlier ones, so two flags drop two slots.
		if (gbFirstDotsFly[0]) {
			gSPtX[0] = gSPtX[1];
			gSPtY[0] = gSPtY[1];
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}

		// Removes slot 1 by pulling slots 2 and 3 down; slot 0 is kept.
		if (gbFirstDotsFly[1]) {
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			if (gbFirstDotsUp) {
				gx1 = gSPtX[0];
				gy1 = gSPtY[0];
				gx2 = gSPtX[1];
				gy2 = gSPtY[1];
				gx3 = gSPtX[2];
				gy3 = gSPtY[2];
			} else {
				gx1 = gSPtX[1];
				gy1 = gSPtY[1];
				gx2 = gSPtX[2];
				gy2 = gSPtY[2];
			}
			gSPtCnt = 3;
		}

		// Repeats the slot-2 replacement done above when dot 2 was flagged there; gx/gy are set
		// from the resulting slots.
		if (gbFirstDotsFly[2]) {
			gSPtX[2] = gSPtX[3];
			gSPtY[2] = gSPtY[3];
			gSPtCnt = 3;

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            }
            else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}
		// Even with no stray dot, the oldest slot is dropped, leaving dots 1..3 in slots 0..2.
		if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1] && !gbFirstDotsFly[2]) {
			gSPtCnt = 3;

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }
		}

		// Corrects the absolute start from three of the four positions, chosen to skip a dropped
		// dot 1 or 2.
		if (gbFirstDotsUp) {

			float DupCord2X = pointX123[1];
			float DupCord2Y = pointY123[1];
			float DupCord3X = pointX123[2];
			float DupCord3Y = pointY123[2];
			float DupCord4X = pointX123[3];
			float DupCord4Y = pointY123[3];

			int Dup2Counter = gFirstDots[3].Counter;
			int Dup3Counter = gFirstDots[2].Counter;

			// A dropped dot 2 uses dots 0, 1, 3 and takes priority over a dropped dot 1 (dots 0,
			// 2, 3); otherwise dots 1, 2, 3.
			if (gbFirstDotsFly[2]) {
				DupCord2X = pointX123[0];
				DupCord2Y = pointY123[0];
				DupCord3X = pointX123[1];
				DupCord3Y = pointY123[1];
				DupCord4X = pointX123[3];
				DupCord4Y = pointY123[3];
				Dup3Counter = gFirstDots[1].Counter;
			} else if (gbFirstDotsFly[1]) {
				DupCord2X = pointX123[0];
				DupCord2Y = pointY123[0];
				DupCord3X = pointX123[2];
				DupCord3Y = pointY123[2];
				DupCord4X = pointX123[3];
				DupCord4Y = pointY123[3];
				Dup3Counter = gFirstDots[2].Counter;
			}
			// Compares the direction toward the second point with the direction toward the third,
			// both measured from the first.
			int Dup1stAngle = PointsAngle(DupCord2X, DupCord2Y, DupCord3X, DupCord3Y);
			int DupReturnAngle = PointsAngle(DupCord2X, DupCord2Y, DupCord4X, DupCord4Y);

			int DupAbsAngle = AngleDifferent(Dup1stAngle, DupReturnAngle);

			// D01 and D23 are reused here for the first and second gaps of the chosen triple.
			D01 = (DupCord3X - DupCord2X) * (DupCord3X - DupCord2X) + (DupCord3Y - DupCord2Y) * (DupCord3Y - DupCord2Y);
			D01 = Math.sqrt(D01);
			if (D01 == 0) D01 = 1.E-6;
			D23 = (DupCord4X - DupCord3X) * (DupCord4X - DupCord3X) + (DupCord4Y - DupCord3Y) * (DupCord4Y - DupCord3Y);
			D23 = Math.sqrt(D23);
			if (D23 == 0) D23 = 1.E-6;
			// A tiny first gap followed by a much longer second gap in nearly the same direction
			// means the second point sits too close; the start is extrapolated.
			if ((D23 / D01 > 15.0 && DupAbsAngle < 30 && D01 > 0.1) || (D23 / D01 > 6.0 && DupAbsAngle < 30 && D23 > 3.0)) {
				float x, y, AbsX, AbsY;

				// Extrapolate one step past the 3rd point
				x = 2 * DupCord3X - DupCord2X;
				y = 2 * DupCord3Y - DupCord2Y;

				// Extrapolation p3 + (p3 - p2) repeats the first step once more; a negative result
				// falls back to the second point itself.
				if (x < 0 || y < 0) {
					AbsX = DupCord3X;    // Absolute next point(X, Y)
					AbsY = DupCord3Y;    //
				} else {
					AbsX = x;            // Absolute next point(X, Y)
					AbsY = y;            //
				}

				// Splits via hundredths: AbsX=12.345 gives 1234, so gAbsXM=12, remainder 34, and
				// (34<<7)/100 = 43, i.e. 12 + 43/128 ≈ 12.336.
				gAbsXM = (int) (AbsX * 100.f) / 100;
				gAbsfx = (int) (AbsX * 100.f) % 100;
                gAbsfx = (gAbsfx << 7) / 100;
                gAbsYM = (int) (AbsY * 100.f) / 100;
                gAbsfy = (int) (AbsY * 100.f) % 100;
                gAbsfy = (gAbsfy << 7) / 100;
            }
			// Checked after the extrapolation, so a turn at or above gThresholdUpAngle overrides
			// it and pins the start to the second point.
			if (DupAbsAngle >= gThresholdUpAngle) {
				float AbsX = DupCord3X;
				float AbsY = DupCord3Y;
				gAbsXM = (int) (AbsX * 100.f) / 100;
                gAbsfx = (int) (AbsX * 100.f) % 100;
                gAbsfx = (gAbsfx << 7) / 100;
                gAbsYM = (int) (AbsY * 100.f) / 100;
                gAbsfy = (int) (AbsY * 100.f) % 100;
                gAbsfy = (gAbsfy << 7) / 100;
            }
		}    // if( gbFirstDotsUp)
	}

    /*
     * Acts as the pen's Bluetooth-side agent and receives read, write and descriptor callbacks through
     * the three listener interfaces it implements. It holds switches for logging, split filtration,
     * stroke correction and automatic RTC adjustment. It maps numeric color and pen-type codes to
     * Android colors and model names, and can turn the default Bluetooth adapter on or off. Its main
     * logic checks the first three dots of a stroke in gFirstDots and flags stray ones in
     * gbFirstDotsFly. It may snap the first dot onto the line through the next two, and it sets how
     * many buffered points in gSPtX/gSPtY are kept through gSPtCnt.
     */
	
	/**
	 * Returns this so calls can be chained.
	 */
    public PenCommAgent setAutoAdjustRTC(boolean autoRTC){
	    bAutoRTC = autoRTC;
	    return this;
    }


	public void OpenOrCloseLog(boolean IsOpenLog){
		this.IsSaveLog = IsOpenLog;
	}

	public boolean getLogStatus(){
		return IsSaveLog;
	}


	public boolean getIsSplitFiltration(){
		return this.IsSplitFiltration;
	}

	public void setIsSplitFiltration(boolean IsFiltration){
		this.IsSplitFiltration = IsFiltration;
	}

	
	public boolean isStrokeCorrector(){
		return IsStrokeCorrector;
	}

	
	public void setStrokeCorrector(boolean isStroke){
		IsStrokeCorrector=isStroke;
	}

	public void setEnableBluetooth() {
		BluetoothAdapter m_blAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only requests the change and returns at once; its boolean result is ignored
		// here.
		m_blAdapter.enable();
	}


	public void setDisableBluetooth() {
		BluetoothAdapter m_blAdapter = BluetoothAdapter.getDefaultAdapter();
		m_blAdapter.disable();
	}


	protected static TQLPenSignal getTQLPenSignal(){
		return pensignal;
	}


	/**
	 * Codes 1 to 6 map to fixed Android colors; 0, negatives and anything above 6 give black.
	 */
	private int convertColor(int color) {
		switch (color) {
		case 1:
			return Color.BLUE;
		case 2:
			return Color.GREEN;
		case 3:
			return Color.CYAN;
		case 4:
			return Color.RED;
		case 5:
			return Color.MAGENTA;
		case 6:
			return Color.YELLOW;
		default:
			return Color.BLACK;
		}
	}


	/**
	 * Codes 0 to 11 and 16 have names; 12 to 15 and all others return "Unknown".
	 */
	public String getPenTypeString(int PenType) {
		String TypeName = "Unknown";
		switch (PenType) {
		case Constants.PEN_T101:
			TypeName = Constants.NAME_T101;
			break;
		case Constants.PEN_T111:
			TypeName = Constants.NAME_T111;
			break;
		case Constants.PEN_T112:
			TypeName = Constants.NAME_T112;
			break;
		case Constants.PEN_T101A:
			TypeName = Constants.NAME_T101A;
			break;
		case Constants.PEN_TQ01:
			TypeName = Constants.NAME_TQ01;
			break;
		case Constants.PEN_PE14_M01:
			TypeName = Constants.NAME_PE14_M01;
			break;
		case Constants.PEN_WB_101:
			TypeName = Constants.NAME_WB_101;
			break;
		case Constants.PEN_PT14_WF101:
			TypeName = Constants.NAME_PT14_WF101;//wifi
			break;
		case Constants.PEN_130_T41A:
			TypeName = Constants.NAME_130_T41A;
			break;
		case Constants.PEN_130_T31A:
			TypeName = Constants.NAME_130_T31A;
			break;
		case Constants.PEN_130_T41:
			TypeName = Constants.NAME_130_T41;
			break;
		case Constants.PEN_130_T31:
			TypeName = Constants.NAME_130_T31;
			break;
		case Constants.PEN_YX201:
			TypeName = Constants.NAME_YX201;
			break;
		default:
			break;
		}
		return TypeName;
	}


	private void CheckFirstPtValidate_SplitData(){
		int Counter123=0;
		int angle123[] = {0,0,0};

		gbFirstDotsFly[3]=true;
		for(int i=0;i<3;i++){
			// Dot coordinates are integer parts plus a fraction in 1/128 steps, e.g. x=10, fx=64
			// gives 10.5.
			pointX123[i] = gFirstDots[i].x+gFirstDots[i].fx/128.0f;
			pointY123[i] = gFirstDots[i].y+gFirstDots[i].fy/128.0f;
			angle123[i] = gFirstDots[i].angle;
			gbFirstDotsFly[i] = false;			
		}

		g2ndAngle = PointsAngle(pointX123[0],pointY123[0],pointX123[1],pointY123[1]);
		// g2ndAngle becomes the AngleDifferent of the directions 0→1 and 1→2, which the thresholds
		// below treat as the turn at dot 1.
		g2ndAngle = AngleDifferent(g2ndAngle,PointsAngle(pointX123[1],pointY123[1],pointX123[2],pointY123[2]));
		Counter123 = (gFirstDots[1].Counter+247-gFirstDots[0].Counter)%247;

		double len12 = 0;
		double len01 = 0;
		double len02 = 0;
		double lend5_2 = 0;
		len01 = Math.sqrt((pointX123[1]-pointX123[0])*(pointX123[1]-pointX123[0])+(pointY123[1]-pointY123[0])*(pointY123[1]-pointY123[0]));
		len12 = Math.sqrt((pointX123[2]-pointX123[1])*(pointX123[2]-pointX123[1])+(pointY123[2]-pointY123[1])*(pointY123[2]-pointY123[1]));
		len02 = Math.sqrt((pointX123[2]-pointX123[0])*(pointX123[2]-pointX123[0])+(pointY123[2]-pointY123[0])*(pointY123[2]-pointY123[0]));	

		if(len01==0)len01 = 0.000001;
		if(len12==0)len12 = 0.000001;
		if(len02==0)len02 = 0.000001;

		// Ratio of the first segment to the second; a value above 3 means dot 0 lies far off
		// compared with the 1→2 step.
		lend5_2 = len01/len12;

		double path13_2 = len02/len12;
		double path_12 = len12/len01;
		double path_13 = len02/len01;
		double path_23 = len12/len02;
		double path_21 = len01/len02;

		// A first jump more than three times the next step, with a turn over 45 degrees or both
		// ratios above 15, suggests dot 0 is stray.
		if( (lend5_2> 3 && path13_2> 3 && g2ndAngle>45 && (len12 > 0.08)) 
				|| (lend5_2>15 && path13_2>15 && len12>0.08) ){
			if( (pointX123[0]== pointX123[1] && pointX123[1]== pointX123[2]) ||
					(pointY123[0]==pointY123[1] && pointY123[1]== pointY123[2]) ||
					(pointX123[1]== pointX123[2] && pointY123[1]== pointY123[2]) ||
					(g2ndAngle < 20 || g2ndAngle > 160)  ){
				// degenerate points or angle out of range: the first dot is a stray one
				gbFirstDotsFly[0]=true;
			}else{
				// project the first dot onto the line through the second and third dots
				double K1,K2;
				double B1,Bx1,By1;
				double Nx,Ny;	
				Bx1 = pointX123[0];
				By1 = pointY123[0];
				// The slope is formed with a tiny divisor instead of zero, so K2 becomes very
				// large rather than throwing.
				if(pointX123[1]==pointX123[2]){// avoid division by zero on a vertical line
					K2 = (pointY123[2]-pointY123[1])/0.000001;
				}else{
					K2 = (pointY123[2]-pointY123[1])/(pointX123[2]-pointX123[1]);
				}
				B1 = pointY123[1]- K2*pointX123[1];
				// Nx is where the line crosses dot 0's y, and Ny is where it crosses dot 0's x.
				Nx = (By1-B1)/K2;
				Ny = B1 + K2*Bx1;

				// Only one axis is corrected: the one with the smaller offset to the line, so dot
				// 0 moves as little as possible.
				if( Math.abs(pointX123[0]-Nx) > Math.abs(pointY123[0]-Ny) ){
					gFirstDots[0].y = (int) Ny;
					gFirstDots[0].fy = (int) ((Ny-(float)(gFirstDots[0].y))*((float)(128)));
				}else{	
					gFirstDots[0].x = (int) Nx;
					gFirstDots[0].fx = (int) ((Nx-(float)(gFirstDots[0].x))*((float)(128)));
				}

				float xx1,yy1;
				double len_01;
				xx1 = gFirstDots[0].x+gFirstDots[0].fx/128.0f;
				yy1 = gFirstDots[0].y+gFirstDots[0].fy/128.0f;
				len_01 = Math.sqrt((pointX123[1]-xx1)*(pointX123[1]-xx1)+(pointY123[1]-yy1)*(pointY123[1]-yy1));	
				// If dot 0 is still over three times the 1→2 step from dot 1 after snapping, it
				// stays stray; the early return skips every later check and leaves gSPtX/gSPtY
				// untouched.
				if( len_01/len12 > 3){
					gbFirstDotsFly[0] = true;
				}
				return;
			}					
		}
		// Dots 0 and 2 close together with dot 1 far from both means a spike at dot 1, e.g.
		// len01=1, len12=1, len02=0.2 gives ratios 5 and 5.
		if( (path_23 > 3 && path_21 > 3 && g2ndAngle > 45 )|| (path_23 > 15 && path_21 >15) ){
			gbFirstDotsFly[1] = true;
		}
		if(!gbFirstDotsFly[0] && !gbFirstDotsFly[1]){
			
			g2ndAngle = PointsAngle(pointX123[0],pointY123[0], pointX123[1],pointY123[1]);
			g2ndAngle = AngleDifferent(g2ndAngle, PointsAngle(pointX123[1],pointY123[1], pointX123[2],pointY123[2]));
			// For a near reversal over 135 degrees, a long first segment blames dot 0; otherwise
			// the spike test blames dot 1.
			if (g2ndAngle > 135) {
				if (lend5_2 > 3 && path_23 > 3) {
					gbFirstDotsFly[0] = true;
				} else {

					if (path_23 > 3 && path_21 > 3 && len02 > 0.08) {
						gbFirstDotsFly[1] = true;
					}
				}
			}
		}
	
		// Dot 2 far from both earlier dots is flagged, but only when gbFirstDotsUp is set.
		if( (path_12 > 3 && path_13 > 3 && g2ndAngle > 45) || (path_12 > 15 && path_13 > 15) ){
			if(gbFirstDotsUp){
				gbFirstDotsFly[2] = true;
			}			
		}

		// Dropping dot 0 shifts entries 1 and 2 down by one, leaving two points.
		if(gbFirstDotsFly[0]==true){
			gSPtX[0] = gSPtX[1];
			gSPtY[0] = gSPtY[1];
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtCnt = 2;
		}
		if(gbFirstDotsFly[1]==true){
			gSPtX[1] = gSPtX[2];
			gSPtY[1] = gSPtY[2];
			gSPtCnt = 2;
		}
		if(gbFirstDotsFly[2]==true){
			if(gbFirstDotsUp){
				gSPtCnt = 2;
			}
		}

		if(gbFirstDotsFly[0]==false && gbFirstDotsFly[1]==false&& gbFirstDotsFly[2]==false ){
			if(gbFirstDotsUp){
				gSPtCnt = 3;
				double _len = 0;
				double _timerlen;
				double timer;

				// All three dots passed, so a speed-based test follows: it compares distance per
				// counter step on 1→2 with the 0→1 length.
				gAngleDiff[0] = PointsAngle(gSPtX[0],gSPtY[0],gSPtX[1],gSPtY[1]);
				gAngleDiff[0] = AngleDifferent(gAngleDiff[0],PointsAngle(gSPtX[1],gSPtY[1],gSPtX[2],gSPtY[2]));
				_len = Math.sqrt((gSPtX[1]-gSPtX[0])*(gSPtX[1]-gSPtX[0])+(gSPtY[1]-gSPtY[0])*(gSPtY[1]-gSPtY[0]));
				if(_len==0){
					_len = 0.000001;
				}
				_timerlen = Math.sqrt((gSPtX[2]-gSPtX[1])*(gSPtX[2]-gSPtX[1])+(gSPtY[2]-gSPtY[1])*(gSPtY[2]-gSPtY[1]));

				timer = gMCounterDiff;
				// With gMCounterDiff at 0, this double division gives infinity rather than an
				// exception.
				_timerlen = _timerlen/timer;
				if(_timerlen==0){
					_timerlen = 0.000001;
				}
				timer = _timerlen/_len; 
				// Example: thresholds T=3 and D=1, _len=0.2 and dist12=1.6 over 2 counts give
				// _timerlen 0.8 and ratio 4; 0.8<1 and 4 is not above 6, so all three points are
				// kept.
				if(gAngleDiff[0] < gThresholdAngle){
					if( (timer < gThresholdTimes) ||(_timerlen < gThresholdDist)  ){
						if( (timer > 2*gThresholdTimes)  && (_len > 0.1)  ){
							gbFirstDotsFly[2] = true;
							gSPtCnt = 2;
						}else{
							gbFirstDotsFly[2] = false;
							gSPtCnt = 3;
						}
					}else{
						gbFirstDotsFly[2] = true;
						gSPtCnt = 2;
					}
				}else{
					gbFirstDotsFly[2] = true;
					gSPtCnt = 2;
				}
			}
		}
	}
}
