/*
 * Runs the Tstudy pen link as a started service that cannot be bound and runs in the foreground on
 * Android O and later. The first start command builds a GATT callback and a stream callback and
 * hands both to PenInitUtils, through which onDestroy and a failed stream also disconnect. The
 * GATT callback stores each connection change in PenStatusData and tells the pen listener; on
 * success it opens the pen stream with the stream callback. The stream callback turns coordinate
 * reports into TstudyDotInfo for compareDot and passes on battery and serial. isFirstConnect is
 * shared by both callbacks: cleared on failure or disconnect, set by the first battery report.
 */
package com.belvoto.huiban.penlibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.PenRequest;
import com.belvoto.huiban.penlibrary.data.Constant;
import com.belvoto.huiban.penlibrary.data.PenNotice;
import com.belvoto.huiban.penlibrary.data.PenStatusData;
import com.belvoto.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.belvoto.huiban.penlibrary.tsd.TstudyDrawView;
import com.tstudy.blepenlib.BlePenStreamManager;
import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.data.BleDevice;
import com.tstudy.blepenlib.data.CoordinateInfo;
import com.tstudy.blepenlib.exception.BleException;

import java.util.HashMap;
import java.util.Map;

public class TstudyService extends Service {
    /**
     * Channel id separate from BluePenService's; both services use foreground notification id 1.
     */
    public final static String CHANNEL_ID_STRING = "nyd005";
    private static final String TAG = "TstudyService";
    private BlePenStreamCallback blePenStreamCallback;
    private BleGattCallback bleGattCallback;
    private Map<String, TstudyDrawView> drawViewMap = new HashMap<>();
    /**
     * Bound to the main looper, so the delayed setStandMode call runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Limits the delayed mode switch to once per connection. It stays false until the first
     * onRemainBatteryAndMemory after a connect and is reset by onConnectFail and onDisConnected.
     */
    private boolean isFirstConnect = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "生命周期：onCreate");
        NotificationManager manager = (NotificationManager) PenLibraryInit.getmApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, "示例服务", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1, notification);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "生命周期：onStartCommand");
        // init runs only while no stream callback exists, so repeated start commands keep the
        // callbacks already registered with PenInitUtils.
        if (blePenStreamCallback == null) {
            init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("TstudyService", "onDestroy");
        // Disconnects only when a MAC is recorded in Constant.penMac; the status is then written
        // directly rather than waiting for the GATT callback.
        if (Constant.penMac != null) {
            PenLibraryInit.getInstance().getPenInitUtils().disconncet(Constant.penMac);
        }
        PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");//添加状态
        if (drawViewMap != null) {
            drawViewMap.clear();
        }
        // Nulling the stream callback makes the onStartCommand check pass again, so another start
        // on this instance would rebuild and re-register both callbacks.
        blePenStreamCallback = null;
        bleGattCallback = null;
    }

    private void init() {
        bleGattCallback = new BleGattCallback() {
            @Override
            public void onStartConnect() {
                // Only this service stores PEN_CONNECTING, which covers the time between the
                // connect attempt and its result.
                PenStatusData.setPenStatus(getApplicationContext(), "PEN_CONNECTING");//添加状态

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("TstudyService", "onConnectFail: ---" + exception.toString() + "--Description--" + exception.getDescription() + "---Code--" + exception.getCode());
                PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");//添加状态
                PenLibraryInit.getInstance().getOnMPenListener().onConnectFail(1004);
                if (drawViewMap != null) {
                    drawViewMap.clear();
                }
                // Reset so that the next successful connection schedules the mode switch again.
                isFirstConnect = false;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                PenStatusData.setPenStatus(getApplicationContext(), "PEN_CONNECT");//添加状态
                PenLibraryInit.getInstance().getOnMPenListener().onConnectSuccess();
                // blePenStreamCallback is read from the field when this runs, not when
                // bleGattCallback is built, so it holds the instance assigned below in init.
                BlePenStreamManager.getInstance().openPenStream(bleDevice, blePenStreamCallback);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("PenStatusData", "PenStatusData:onDisConnected");
                PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");//添加状态
                PenLibraryInit.getInstance().getOnMPenListener().onDisconncet();
                if (drawViewMap != null) {
                    drawViewMap.clear();
                }
                isFirstConnect = false;
                // Unlike onConnectFail, a disconnect also cancels pending PenRequest calls.
                PenRequest.getInstanse().cancelAllRequest();
            }
        };
        blePenStreamCallback = new BlePenStreamCallback() {
            @Override
            public void onOpenPenStreamStatus(boolean isOpen, String msg) {
                // On failure the pen is disconnected by Constant.penRealMac and a toast is shown
                // on PenLibraryInit's activity; success is only logged.
                if (isOpen) {
                    Log.e("TstudyService", "onOpenPenStreamSuccess:打开成功");

                } else {
                    Log.e("TstudyService", "onOpenPenStreamFailure:打开失败:" + msg + "----Constant.penRealMac=" + Constant.penRealMac);
                    PenLibraryInit.getInstance().getPenInitUtils().disconncet(Constant.penRealMac);
                    Toast toast = Toast.makeText(PenLibraryInit.getmActivity(), "连接异常，请重启慧写笔重试！", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void onRemainBatteryAndMemory(int battery, int memPercent, int size) {
                // A non-zero used-byte size sends notice type 3; the battery is passed on with
                // every report regardless.
                if (size > 0) {
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(3, "正在获取离线数据,请勿操作。"));
                }
                if (!isFirstConnect) {
                    // Set before posting, so a second report inside the 1000 ms delay does not
                    // post again. For example, reports at 0 ms and 400 ms give one setStandMode
                    // call near 1000 ms.
                    isFirstConnect = true;
                    Log.e(TAG, "onRemainBatteryAndMemory: --isFirstConnect=" + isFirstConnect);
                    // switch the pen to standard mode shortly after the first connection
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BlePenStreamManager.getInstance().setStandMode();
                            Log.e(TAG, "onRemainBatteryAndMemory: --isFirstConnect=" + 111111);
                        }
                    }, 1000);
                }
                // battery is an int, so 76 becomes "76%".
                PenLibraryInit.getInstance().getOnMPenListener().onGetPenBattery(battery + "%");
                Log.e("TstudyService", "onRemainBattery:剩余电量:" + battery);
                Log.e("TstudyService", "onMemoryFillLevel:剩余内存信息：剩余内存百分比-->" + memPercent + "-->已使用字节数:" + size);

            }

            @Override
            public void onCoordDraw(CoordinateInfo coordinateInfo) {
                Log.e("TstudyService", "onCoordDraw:是否离线(isOFFLine):" + coordinateInfo.isOFFLine +
                        "---笔状态:" + coordinateInfo.state + "--页码信息(pageAddress)：" + coordinateInfo.pageAddress +
                        "--坐标(coordX):" + coordinateInfo.coordX + "--坐标(coordY):" + coordinateInfo.coordY + "--压力值:" +
                        coordinateInfo.coordForce + "--笔画数:" + coordinateInfo.strokeNum + "--时间戳:" + coordinateInfo.timeLong);
                if (coordinateInfo.state == TstudyDotInfo.PEN_DOWN) {
                    coordinateInfo.pageAddress = "0.0.0.0";
                }
                // Constant.stuId is read for each dot, so a change to it applies from the next
                // report.
                TstudyDotInfo dot = new TstudyDotInfo(coordinateInfo.state, coordinateInfo.pageAddress, coordinateInfo.coordX,
                        coordinateInfo.coordY, coordinateInfo.coordForce, coordinateInfo.strokeNum, coordinateInfo.timeLong,
                        Constant.stuId, coordinateInfo.pageAddress);
                if (coordinateInfo.isOFFLine) {
                    // The offline download counts as finished when the current size equals the
                    // total, e.g. 2048 of 2048. The notice goes out before that last dot reaches
                    // compareDot.
                    if (coordinateInfo.offLineDateCurrentSize == coordinateInfo.offLineDataAllSize) {
                        PenLibraryInit.getInstance().sendPenNotice(new PenNotice(2, "获取离线数据结束"));
                    }
                }
                // isOFFLine is passed straight through, so live and offline dots take one path.
                PenLibraryInit.getInstance().getDrawUtil().compareDot(dot, coordinateInfo.isOFFLine);

            }

            @Override
            public void onWarnActiveReport(int statusCode) {
                // Only logs: 8 and 5 as storage and low-battery warnings, 0 as SPP setup success,
                // and any other code, such as 3, as SPP setup failure.
                switch (statusCode) {
                    case 8:
                        Log.e("TstudyService", "onWarnActiveReport:警告___handleActiveReport: 存储空间警告");

                        break;
                    case 5:
                        Log.e("TstudyService", "onWarnActiveReport:警告___handleActiveReport: 电池电量低警告");

                        break;
                    case 0:
                        Log.e("TstudyService", "onWarnActiveReport:警告___设置SPP成功");
                        break;
                    default:
                        Log.e("TstudyService", "onWarnActiveReport:警告___设置SPP失败");
                        break;
                }
            }

            @Override
            public void onVersionAndserialNumber(String hardwareVersion, String firmwareVersion, String serial) {
                Log.e("TstudyService", "onNewSession:软硬件版本号：" +
                        "--笔硬件版本号：" + hardwareVersion +
                        "--固件版本：" + firmwareVersion +
                        "--笔端序列号:" + serial
                );
                // Only the serial reaches the listener; the two versions are just logged.
                PenLibraryInit.getInstance().getOnMPenListener().onGetPenSn(serial);

            }

            @Override
            public void onCurrentTime(long currentTime) {
                Log.e("TstudyService", "onCurrentTime:笔端时间:" + currentTime);

            }

        };
        // Registered only after both callbacks exist, so neither is handed over as null.
        PenLibraryInit.getInstance().getPenInitUtils().setBlePenStreamCallback(blePenStreamCallback);
        PenLibraryInit.getInstance().getPenInitUtils().setBleGattCallback(bleGattCallback);
    }
}
