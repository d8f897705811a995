/*
 * Runs a foreground Android service for a pen driven through the tstudy blepenlib library. The
 * first start command builds two callbacks and registers them with the pen init utils. The GATT
 * callback tracks connection state and opens the pen stream once connected. The stream callback
 * converts each CoordinateInfo into a TstudyDotInfo for compareDot, reports battery and serial
 * number, and puts the pen into stand mode a second after the first battery report of each
 * connection. isFirstConnect is shared between the two callbacks: disconnects and failures reset
 * it, and the first battery report sets it. onDestroy disconnects Constant.penMac and drops both
 * callbacks.
 */
package com.syvovik.huiban.penlibrary.service;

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
import android.util.Log;
import android.widget.Toast;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.PenRequest;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.data.PenStatusData;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawView;
import com.tstudy.blepenlib.BlePenStreamManager;
import com.tstudy.blepenlib.callback.BleGattCallback;
import com.tstudy.blepenlib.callback.BlePenStreamCallback;
import com.tstudy.blepenlib.data.BleDevice;
import com.tstudy.blepenlib.data.CoordinateInfo;
import com.tstudy.blepenlib.exception.BleException;

import java.util.HashMap;
import java.util.Map;

public class TstudyService extends Service {
    private static final String TAG = "TstudyService";
    private Map<String, TstudyDrawView> drawViewMap = new HashMap<>();
    /**
     * Both callbacks are null until init runs and again after onDestroy.
     */
    private BleGattCallback bleGattCallback;
    private BlePenStreamCallback blePenStreamCallback;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public static final String CHANNEL_ID_STRING = "nyd005";
    /**
     * This stays false from each connection's start until its first onRemainBatteryAndMemory, so
     * stand mode is requested once per connection.
     */
    private boolean isFirstConnect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "生命周期：onCreate");
        NotificationManager manager;
        Notification notification;
        manager = (NotificationManager) PenLibraryInit.getmApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, "诺秒贷", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING);
            notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "生命周期：onStartCommand");
        // blePenStreamCallback being null marks that init has not run, so repeated start commands
        // do not build or register the callbacks again.
        if (blePenStreamCallback == null) {
            init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // The pen is disconnected only if Constant.penMac is set, but the status is set to
        // disconnected either way.
        if (Constant.penMac != null) {
            PenLibraryInit.getInstance().getPenInitUtils().disconncet(Constant.penMac);
        }
        PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
        if (drawViewMap != null) {
            drawViewMap.clear();
        }
        blePenStreamCallback = null;
        bleGattCallback = null;
    }

    private void init() {
        bleGattCallback = new BleGattCallback() {
            @Override
            public void onStartConnect() {
                PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_CONNECTING);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e(TAG, "onConnectFail: ---" + exception.toString() + "--Description--" + exception.getDescription() + "---Code--" + exception.getCode());
                PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
                PenLibraryInit.getInstance().getOnMPenListener().onConnectFail(1004);
                if (drawViewMap != null) {
                    drawViewMap.clear();
                }
                // Resetting this flag lets the next successful connection schedule stand mode
                // again.
                isFirstConnect = false;
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_CONNECT);
                PenLibraryInit.getInstance().getOnMPenListener().onConnectSuccess();
                // The stream is opened only after the GATT link succeeds. The field is read when
                // this callback fires, and init has assigned it by then.
                BlePenStreamManager.getInstance().openPenStream(bleDevice, blePenStreamCallback);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                Log.e("PenStatusData","PenStatusData:onDisConnected");
                PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
                PenLibraryInit.getInstance().getOnMPenListener().onDisconncet();
                if (drawViewMap != null) {
                    drawViewMap.clear();
                }
                isFirstConnect = false;
                // As in BluePenService, only a disconnect cancels pending PenRequest requests;
                // connect failure does not.
                PenRequest.getInstanse().cancelAllRequest();
            }
        };

        blePenStreamCallback = new BlePenStreamCallback() {
            @Override
            public void onOpenPenStreamStatus(boolean status, String msg) {
                if (status) {
                    Log.e(TAG, "onOpenPenStreamSuccess:打开成功");
                } else {
                    Log.e(TAG, "onOpenPenStreamFailure:打开失败:" + msg + "----Constant.penRealMac=" + Constant.penRealMac);
                    // On stream failure the pen is disconnected using Constant.penRealMac, not
                    // Constant.penMac, and the toast is shown on PenLibraryInit's activity.
                    PenLibraryInit.getInstance().getPenInitUtils().disconncet(Constant.penRealMac);
                    Toast.makeText(PenLibraryInit.getmActivity(), "连接异常，请重启慧写笔重试！", Toast.LENGTH_SHORT).show();
                }
            }


            @Override
            public void onCoordDraw(CoordinateInfo info) {
                Log.e(TAG, "onCoordDraw:是否离线(isOFFLine):" + info.isOFFLine + "---笔状态:" + info.state + "--页码信息(pageAddress)：" + info.pageAddress + "--坐标(coordX):" + info.coordX + "--坐标(coordY):" + info.coordY + "--压力值:" + info.coordForce
                        + "--笔画数:" + info.strokeNum + "--时间戳:" + info.timeLong);
                if (info.state == TstudyDotInfo.PEN_DOWN || info.state == TstudyDotInfo.PEN_UP) {
                    info.pageAddress = "0.0.0.0";
                }
                // The sample's page address fills both pageAddress and bookPage. stuId is taken
                // from Constant.stuId at the moment the sample arrives.
                TstudyDotInfo tstudyDotInfo = new TstudyDotInfo(info.state, info.pageAddress, info.coordX, info.coordY, info.coordForce, info.strokeNum, info.timeLong, Constant.stuId, info.pageAddress);
                // The closing notice is sent only for the offline sample whose current size equals
                // the total, for example 500 of 500. Online samples never send it.
                if (info.isOFFLine && (info.offLineDateCurrentSize == info.offLineDataAllSize)) {
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_CLOSE_OFFLINE, "获取离线数据结束"));
                }
                // Offline samples still reach compareDot after the closing notice, with isOFFLine
                // as the flag.
                PenLibraryInit.getInstance().getDrawUtil().compareDot(tstudyDotInfo, info.isOFFLine);
            }

            //剩余电量和剩余内存信息。   剩余电量、剩余内存百分比和已使用字节数
            @Override
            public void onRemainBatteryAndMemory(int battery, int memoryPercent, int usedBytes) {
                // Any used memory above 0 bytes triggers the offline-data notice. The matching
                // closing notice comes from onCoordDraw when the last offline sample arrives.
                if(usedBytes > 0){
                    PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_GET_OFFLINE, "正在获取离线数据,请勿操作。"));
                }
                // Only the first report after a connection schedules stand mode. The delay is 1000
                // ms on the main-looper handler, and later reports skip this block until a
                // disconnect or failure resets the flag.
                if (!isFirstConnect) {
                    isFirstConnect = true;
                    Log.e(TAG, "onRemainBatteryAndMemory: --isFirstConnect=" + isFirstConnect);
                    //首次连接后延迟一秒再设置站立模式
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置设备连接进入站立模式
                            BlePenStreamManager.getInstance().setStandMode();
                            Log.e(TAG, "onRemainBatteryAndMemory: --isFirstConnect=" + 111111);
                        }
                    }, 1000);
                }
                // The battery level is passed on as text, for example 65 becomes "65%". Memory
                // figures are only logged.
                PenLibraryInit.getInstance().getOnMPenListener().onGetPenBattery(battery + "%");
                Log.e(TAG, "onRemainBattery:剩余电量:" + battery);
                Log.e(TAG, "onMemoryFillLevel:剩余内存信息：剩余内存百分比-->" + memoryPercent + "-->已使用字节数:" + usedBytes);
            }

            //笔硬件版本号、固件版本和笔端序列号
            @Override
            public void onVersionAndserialNumber(String hardWareVersion, String firmWareVersion, String btSerialNumber) {
                Log.e(TAG, "onNewSession:软硬件版本号：" + "--笔硬件版本号：" + hardWareVersion + "--固件版本：" + firmWareVersion + "--笔端序列号:" + btSerialNumber);
                // Only the serial number goes to the listener; the hardware and firmware versions
                // are only logged.
                PenLibraryInit.getInstance().getOnMPenListener().onGetPenSn(btSerialNumber);
            }

            //当前时间
            @Override
            public void onCurrentTime(long time) {
                Log.e(TAG, "onCurrentTime:笔端时间:" + time);
            }

            //警告主动上报
            @Override
            public void onWarnActiveReport(int warntype) {
                // Java matches case labels regardless of their order, so 5 and 8 reach their own
                // branches even though default comes first. Any other non-zero value logs the
                // failure message.
                switch (warntype) {
                    case 0:
                        Log.e(TAG, "onWarnActiveReport:警告___设置SPP成功");
                        break;
                    default:
                        Log.e(TAG, "onWarnActiveReport:警告___设置SPP失败");
                        break;
                    case 5:
                        Log.e(TAG, "onWarnActiveReport:警告___handleActiveReport: 电池电量低警告");
                        break;
                    case 8:
                        Log.e(TAG, "onWarnActiveReport:警告___handleActiveReport: 存储空间警告");
                        break;
                }
            }
        };
        //注册笔事件回调通知
        PenLibraryInit.getInstance().getPenInitUtils().setBlePenStreamCallback(blePenStreamCallback);
        //注册蓝牙连接状态回调通知
        PenLibraryInit.getInstance().getPenInitUtils().setBleGattCallback(bleGattCallback);
    }
}
