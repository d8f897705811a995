/*
 * Connects a pen over either Bluetooth LE or USB and frames outgoing commands for the link that
 * CONNECTED_DEVICE_TYPE selects. GetInstance creates one shared instance and also gives the
 * application context to BLEFileUtil. onReceiveData pushes incoming BLE characteristic values into
 * a concurrent queue of QueueData. Offline and online payloads are cut into 10-byte records; each
 * record is optionally hex-logged to a dated file, then parsed by split or by splitFiltration
 * depending on IsSplitFiltration. Instance fields hold the per-model pen length and angle offset,
 * the XY data format and the offline progress counters.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.LogUtils;
import com.midera.tqlpencomm.util.UsbController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {
    private static PenCommAgent pencommagent;
    private BLEBluetoothGattPool bleBluetoothGattPool;
    private UsbController mUsbController;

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
    private UsbController.UsbCallbackListener mUsbCallbackListener;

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
        connectUsbDevice(0x0C45, 0x7099);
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
            writeData(curMac, "0000f100-0000-1000-8000-00805f9b34fb", "0000f102-0000-1000-8000-00805f9b34fb", commands);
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
        readPenMcuUinqueCode();
    }

    private void readPenMcuUinqueCode() {
        BLELogUtil.d("PenCommAgent", "readPenMcuUinqueCode ...");
        // A three-byte command ending in 0xFF, the same shape as the heartbeat built in
        // startHeartBeat.
        byte[] command = {(byte) 0x90, (byte) 0x01, (byte) 0xFF};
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
        send[1] = (byte) 0x03;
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
        byte[] heartbeat = new byte[]{(byte) 0x92, (byte) 0x01, (byte) 0xFF};
        byte[] hearbeat = new byte[64];
        hearbeat[0] = (byte) 0xCF;
        hearbeat[1] = (byte) 0x03;
        for (int i = 0; i < heartbeat.length; i++) {
            hearbeat[i + 2] = heartbeat[i];
        }
        if (mUsbController != null) {
            mUsbController.startHeartbeat(hearbeat);
        }
    }

    private void initPool() {
        bleBluetoothGattPool = new BLEBluetoothGattPool();
    }

    private static boolean checkSDK() {
        // True on API level 21 and above.
        return Build.VERSION.SDK_INT >= 21;
    }

    private String curMac;

    private Handler mDelayHandler;

    //保存文件

    private StringBuffer sb;

    /**
     * Chooses the parser for each 10-byte record: splitFiltration when true, split otherwise.
     */
    private boolean IsSplitFiltration;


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
            case 0:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 1:
            case 2:
            case 4: {
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            }
            case 3: {
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            }

            case 16: {
                PENLEN_DISTANCE = 2.5;
                ANGLEOFFSET = 180;
                break;
            }
            case 8:
            case 11: {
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

    /**
     * Resolved once, at class load, to a TQL folder on external storage.
     */
    private static final String path
            = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/";

    /**
     * gOfflineNum is the expected total number of offline records, and gProgressNum is the count
     * received so far.
     */
    private int gOfflineNum;
    private int gProgressNum;
    private double PENLEN_DISTANCE;
    private int ANGLEOFFSET;

    private int gXYDataFormat;
    private Boolean bIsReqAllStatus;

    private SimpleDateFormat format;

    /**
     * Holds raw BLE notifications in arrival order; it is concurrent so one thread can add while
     * another reads.
     */
    private ConcurrentLinkedQueue<QueueData> queue;

    /**
     * Compared against CONNECTED_BLUETOOTH and CONNECTED_USB to choose the transport in
     * sendCommand.
     */
    private int CONNECTED_DEVICE_TYPE;
    private int CONNECTED_BLUETOOTH;
    private int CONNECTED_USB;

    /**
     * Pairs a characteristic UUID with its bytes. It is a non-static inner class, so each instance
     * belongs to an enclosing PenCommAgent.
     */
    public class QueueData {
        public UUID uuid;
        public byte[] data;
    }
    private boolean IsSaveLog;
    /**
     * Static, so it is shared across instances; while it is null, offline progress callbacks are
     * skipped.
     */
    private static TQLPenSignal pensignal;
}
