/*
 * Runs the TQL pen link as a started service that cannot be bound and is promoted to the
 * foreground on Android O and later. Each start command calls initialize, which creates the
 * PenCommAgent once and registers mPenSignalCallback. connect, disconnect and close dereference
 * bleManager, so initialize must run before them. The callback stores the link state in
 * PenStatusData and passes connect, battery and dot events to PenLibraryInit. It also drives
 * offline sync: a non-empty offline list requests a transfer, offline strokes reach compareDot
 * with true, and progress 100 removes the data from the pen.
 */
package com.belvoto.huiban.penlibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.PenRequest;
import com.belvoto.huiban.penlibrary.data.PenNotice;
import com.belvoto.huiban.penlibrary.data.PenStatusData;
import com.belvoto.huiban.penlibrary.tql.DrawView;
import com.belvoto.retrofitlibrary.utils.LogUtil;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.util.HashMap;
import java.util.Map;

public class BluePenService extends Service {
    public final static String CHANNEL_ID_STRING = "nyd004";
    private final static String TAG = "BluePenService";

    /**
     * MAC of the linked pen, set only by onReceivePenMac and cleared by close. connect compares
     * against it, and disconnect and close pass it to the agent, so until the pen reports its MAC
     * these calls see null.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Created lazily by initialize and set back to null by close; null means no agent and no
     * registered listener.
     */
    private PenCommAgent bleManager;
    /**
     * Cleared on disconnect and on a failed connect, so nothing from the previous session is kept.
     */
    private Map<String, DrawView> drawViewMap = new HashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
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
        // Below Android O no channel is created and startForeground is not called, so there the
        // service runs as an ordinary background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, "示例服务", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            // startForeground needs a non-zero id; the notification is built with only its channel
            // set.
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; only the first one, which creates the agent, resets the
        // stored status to PEN_DISCONNECT, so a linked pen keeps its status.
        initialize();
        Log.e(TAG, "生命周期：onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "生命周期：onDestroy");
        close();
    }

    /**
     * Returns true only when the agent reports both Bluetooth and BLE support. The agent and
     * listener are created on the first call even when support is missing, so a false return still
     * leaves bleManager set. On later calls the null check skips creation and leaves the stored
     * status unchanged.
     */
    public boolean initialize() {
        if (bleManager == null) {
            PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");
            bleManager = PenCommAgent.GetInstance(getApplication());
            bleManager.setTQLPenSignalListener(mPenSignalCallback);
        }
        if (!bleManager.isSupportBluetooth()) {
            Log.e(TAG, "Unable to Support Bluetooth");
            return false;
        }
        if (!bleManager.isSupportBLE()) {
            Log.e(TAG, "Unable to Support BLE.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        if (address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Reusing the link needs all three conditions: a stored MAC, the same address, and the
        // agent reporting it connected. The MAC is stored only from onReceivePenMac, so the first
        // connect to a pen always takes the new-connection path.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && bleManager.isConnect(address)) {
            Log.d(TAG, "Trying to use an existing pen for connection.===");
            return true;
        }
        Log.d(TAG, "Trying to create a new connection.");
        // A true result only means the agent accepted the request. PEN_CONNECT is stored later in
        // onConnected, and a failure arrives through onConnectFailed.
        if (!bleManager.connect(address)) {
            Log.i(TAG, "bleManager.connect(address)-----false");
            return false;
        }
        Log.i(TAG, "bleManager.connect(address)-----true");
        return true;
    }

    public void disconnect() {
        bleManager.disconnect(mBluetoothDeviceAddress);
    }

    public void close() {
        // After the first close, later calls such as the one from onDestroy do nothing.
        if (bleManager == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed");
        bleManager.disconnect(mBluetoothDeviceAddress);
        mBluetoothDeviceAddress = null;
        // With bleManager null, the next initialize creates a new agent and resets the stored
        // status to PEN_DISCONNECT.
        bleManager = null;
    }

    private TQLPenSignal mPenSignalCallback = new TQLPenSignal() {
        @Override
        public void onConnected() {
            Log.i(TAG, "Connected to GATT server.");
            // The listener is told before PEN_CONNECT is stored, so code inside onConnectSuccess
            // that reads PenStatusData still sees the previous status; onDisconnected below uses
            // the same order.
            PenLibraryInit.getInstance().getOnMPenListener().onConnectSuccess();
            PenStatusData.setPenStatus(getApplicationContext(), "PEN_CONNECT");
        }

        @Override
        public void onDisconnected() {
            PenLibraryInit.getInstance().getOnMPenListener().onDisconncet();
            PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");
            if (drawViewMap != null) {
                drawViewMap.clear();
            }
            // Only a disconnect cancels pending PenRequest calls; onConnectFailed does not.
            PenRequest.getInstanse().cancelAllRequest();
        }

        @Override
        public void onConnectFailed() {
            PenLibraryInit.getInstance().getOnMPenListener().onConnectFail(1004);
            PenStatusData.setPenStatus(getApplicationContext(), "PEN_DISCONNECT");
            if (drawViewMap != null) {
                drawViewMap.clear();
            }
        }

        @Override
        public void onReceiveOfflineProgress(int progress) {
            // Only the value 100 triggers anything: the agent is told to remove the offline data
            // and notice type 2 is sent. Every other progress value is only logged.
            if (progress == 100) {
                bleManager.RemoveOfflineData();
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(2, "正在获取离线数据,请勿操作。"));
            }
            LogUtil.e(TAG, "onReceiveOfflineProgress:" + progress);
        }

        @Override
        public void onReceiveDot(Dot dot) {
            Log.e(TAG, "数据测试bluetooth service recivice onDataReceive=====" + dot.toString());
            // false marks the dot as live; onReceiveOfflineStrokes calls the same method with
            // true.
            PenLibraryInit.getInstance().getDrawUtil().compareDot(dot, false);
        }

        @Override
        public void onOfflineDataList(int size) {
            // An empty list of size 0 is only logged. For a non-empty list the agent is recreated
            // if close cleared it, because ReqOfflineDataTransfer is called on bleManager straight
            // after.
            if (size > 0) {
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(3, "正在获取离线数据,请勿操作。"));
                if (bleManager == null) {
                    initialize();
                }
                bleManager.ReqOfflineDataTransfer(true);
            }
            LogUtil.e(TAG, "onOfflineDataList:" + size);
        }

        @Override
        public void onOfflineDataListCmdResult(boolean b) {
            LogUtil.e(TAG, "onOfflineDataListCmdResult:" + b);
        }

        @Override
        public void onReceivePenBattery(byte b, Boolean b1) {
            // The battery byte is concatenated as a signed decimal, so 85 becomes "85%"; the
            // Boolean is only logged.
            PenLibraryInit.getInstance().getOnMPenListener().onGetPenBattery(b + "%");
            Log.e(TAG, "onReceivePenBattery:" + b + "__" + b1);
        }

        // This and the following status and settings callbacks through onUpDown have empty bodies,
        // so their reports are dropped.
        @Override
        public void onReceiveOIDFormat(long l) {

        }

        @Override
        public void onReceivePenAllStatus(PenStatus penStatus) {

        }

        @Override
        public void onReceivePenBtFirmware(String s) {

        }

        @Override
        public void onReceivePenMcuVersion(String s) {

        }

        @Override
        public void onReceivePenType(byte b) {

        }

        @Override
        public void onReceivePenCustomer(String s) {

        }

        @Override
        public void onReceivePenDataType(byte b) {

        }

        @Override
        public void onReceivePenDotType(byte b) {

        }

        @Override
        public void onReceivePenTime(long l) {

        }

        @Override
        public void onReceivePenHandwritingColor(byte b) {

        }

        @Override
        public void onReceivePenBeepModel(Boolean aBoolean) {

        }

        @Override
        public void onReceivePenAutoPowerOnModel(Boolean aBoolean) {

        }

        @Override
        public void onReceivePenMemory(byte b) {

        }

        @Override
        public void onReceivePenLedConfig(byte b) {

        }

        @Override
        public void onReceivePenName(String s) {

        }

        @Override
        public void onReceivePenSensitivity(byte b) {

        }

        @Override
        public void onReceivePenAutoOffTime(byte b) {

        }

        @Override
        public void onReceivePenMac(String mac) {
            Log.e(TAG, "receive pen Mac " + mac);
            // The only place the MAC is stored, so connect's reuse check and the disconnect target
            // both depend on this report.
            mBluetoothDeviceAddress = mac;
        }

        @Override
        public void onPenTimetickSetupResponse(boolean b) {

        }

        @Override
        public void onPenAutoPowerOnSetUpResponse(boolean b) {

        }

        @Override
        public void onPenAutoShutdownSetUpResponse(boolean b) {

        }

        @Override
        public void onPenNameSetupResponse(boolean b) {

        }

        @Override
        public void onPenFactoryResetSetUpResponse(boolean b) {

        }

        @Override
        public void onPenDotTypeResponse(boolean b) {

        }

        @Override
        public void onPenBeepSetUpResponse(boolean b) {

        }

        @Override
        public void onPenOTAMode(boolean b) {

        }

        @Override
        public void onPenLedConfigResponse(boolean b) {

        }

        @Override
        public void onReceivePenEnableLed(Boolean aBoolean) {

        }

        @Override
        public void onReceivePresssureValue(int i, int i1) {

        }

        @Override
        public void onPenSensitivitySetUpResponse(boolean b) {

        }

        @Override
        public void onPenChangeLedColorResponse(boolean b) {

        }

        @Override
        public void onUpDown(boolean b) {

        }

        // From here to the end, offline transfer results and progress are only logged, except
        // onReceiveOfflineStrokes, which feeds compareDot.
        @Override
        public void onWriteCmdResult(int i) {
            LogUtil.e(TAG, "onWriteCmdResult:" + i);
        }

        @Override
        public void onDownOfflineDataCmdResult(boolean b) {
            LogUtil.e(TAG, "onDownOfflineDataCmdResult:" + b);
        }

        @Override
        public void onStartOfflineDownload(boolean b) {
            LogUtil.e(TAG, "onStartOfflineDownload:" + b);
        }

        @Override
        public void onFinishedOfflineDownload(boolean b) {
            LogUtil.e(TAG, "onFinishedOfflineDownload:" + b);
        }

        @Override
        public void onReceiveOfflineStrokes(Dot dot) {
            LogUtil.e(TAG, "数据测试onReceiveOfflineStrokes:" + dot.toString());
            PenLibraryInit.getInstance().getDrawUtil().compareDot(dot, true);
        }

        @Override
        public void onDownloadOfflineProgress(int progress) {
            LogUtil.e(TAG, "onDownloadOfflineProgress:" + progress);
        }

        @Override
        public void onPenConfirmRecOfflineDataResponse(boolean b) {
            LogUtil.e(TAG, "onPenConfirmRecOfflineDataResponse:" + b);
        }

        @Override
        public void onPenDeleteOfflineDataResponse(boolean b) {
            LogUtil.e(TAG, "onPenDeleteOfflineDataResponse:" + b);
        }
    };
}
