/*
 * Runs a foreground Android service that drives a pen over Bluetooth LE through PenCommAgent.
 * Every start command calls initialize, which fetches the agent once and registers
 * mPenSignalCallback; that callback turns agent events into PenStatusData status values,
 * PenLibraryInit listener calls and compareDot calls for online and offline dots. When the pen
 * reports stored offline data, the callback asks the agent to start transferring it. The pen's
 * MAC, learned from onReceivePenMac, is kept in a field and used by connect, disconnect and close.
 * close drops both the agent and the MAC, so the next initialize fetches the agent again and
 * re-registers the callback.
 */
package com.syvovik.huiban.penlibrary.service;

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
import android.util.Log;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.PenRequest;
import com.syvovik.huiban.penlibrary.data.PenNotice;
import com.syvovik.huiban.penlibrary.data.PenStatusData;
import com.syvovik.huiban.penlibrary.tql.DrawView;
import com.syvovik.retrofitlibrary.utils.LogUtil;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.ElementCode;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.util.HashMap;
import java.util.Map;

public class BluePenService extends Service {

    private final static String TAG = BluePenService.class.getSimpleName();

    /**
     * This is set only by onReceivePenMac and cleared by close. connect compares against it, and
     * disconnect and close pass it to the agent, so it is null until the pen has reported its MAC.
     */
    private String mBluetoothDeviceAddress;

    /**
     * This is null before the first initialize and again after close. connect and disconnect
     * dereference it directly, so initialize must have run first.
     */
    private PenCommAgent bleManager;
    public static final String CHANNEL_ID_STRING = "nyd004";
    private Map<String, DrawView> drawViewMap = new HashMap<>();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "生命周期：onCreate");
        NotificationManager manager;
        Notification notification;
        manager = (NotificationManager) PenLibraryInit.getmApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel and startForeground are used only on API 26 and above, since
        // Notification.Builder with a channel id requires that level. On older versions the
        // service starts without a foreground notification.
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
        // Runs on every start command; repeated starts reuse bleManager and keep the stored
        // status.
        initialize();
        Log.e(TAG, "生命周期：onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported: bindService receives no binder, so the service is driven only
        // through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "生命周期：onDestroy");
        // close runs after super.onDestroy; it disconnects the stored MAC and releases the agent.
        close();
    }

    private TQLPenSignal mPenSignalCallback = new TQLPenSignal() {
        @Override
        public void onConnected() {
            Log.i(TAG, "Connected to GATT server.");
            PenLibraryInit.getInstance().getOnMPenListener().onConnectSuccess();
            // The listener is told first and the stored status is updated afterwards. Connect
            // failure and disconnect follow the same order.
            PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_CONNECT);
        }

        @Override
        public void onDisconnected() {
            PenLibraryInit.getInstance().getOnMPenListener().onDisconncet();
            PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
            if (drawViewMap != null) {
                drawViewMap.clear();
            }
            // Only a disconnect cancels pending PenRequest requests; onConnectFailed below does
            // not.
            PenRequest.getInstanse().cancelAllRequest();
        }

        @Override
        public void onConnectFailed() {
            PenLibraryInit.getInstance().getOnMPenListener().onConnectFail(1004);
            PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
            if (drawViewMap != null) {
                drawViewMap.clear();
            }
        }

        @Override
        public void onException(BLEException e) {

        }

        @Override
        public void onReceiveDot(Dot dot) {
            Log.e(TAG, "TQL在线数据=====" + dot.toString());
            // Online dots and offline dots (below) take the same path into compareDot, and only
            // the boolean flag tells them apart.
            PenLibraryInit.getInstance().getDrawUtil().compareDot(dot, false);
        }

        @Override
        public void onReceiveOfflineStrokes(Dot dot) {
            LogUtil.e(TAG, "TQL 离线数据:" + dot.toString());
            PenLibraryInit.getInstance().getDrawUtil().compareDot(dot, true);
        }

        @Override
        public void onReceiveOfflineProgress(int i) {

        }

        @Override
        public void onWritePenSaveOfflineDataResponse(boolean b) {

        }

        @Override
        public void onOfflineDataList(int count) {
            // A count of 0 only logs. For any positive count, the notice is sent and the transfer
            // is requested. If close has already dropped the agent, initialize fetches it again
            // before the request is made.
            if (count > 0) {
                PenLibraryInit.getInstance().sendPenNotice(new PenNotice(PenNotice.ID_GET_OFFLINE, "正在获取离线数据,请勿操作。"));
                if(bleManager == null){
                    initialize();
                }
                bleManager.ReqOfflineDataTransfer(true);
            }
            LogUtil.e(TAG, "onOfflineDataList:" + count);
        }

        @Override
        public void onPenContinueOfflineDataTransferResponse(boolean b) {

        }

        @Override
        public void onPenPauseOfflineDataTransferResponse(boolean b) {

        }

        @Override
        public void onFinishedOfflineDownload(boolean b) {

        }

        @Override
        public void onStartOfflineDownload(boolean success) {
            LogUtil.e(TAG, "onStartOfflineDownload:" + success);
        }

        @Override
        public void onStopOfflineDownload(boolean success) {
            LogUtil.e(TAG, "onStopOfflineDownload:" + success);
        }

        @Override
        public void onPenDeleteOfflineDataResponse(boolean b) {

        }

        @Override
        public void onReceivePenDataType(byte b) {

        }

        @Override
        public void onWriteCmdResult(int i) {

        }

        @Override
        public void onReceivePenTypeInt(int i) {

        }

        @Override
        public void onReceivePenMac(String mac) {
            Log.e(TAG, "receive pen Mac " + mac);
            // This stores the MAC that connect later uses to spot an already connected pen, and
            // that disconnect and close use to target it.
            mBluetoothDeviceAddress = mac;
        }

        @Override
        public void onReceivePenTime(long l) {

        }

        @Override
        public void onReceivePenHandwritingColor(int i) {

        }

        @Override
        public void onReceivePenEnableLed(Boolean aBoolean) {

        }

        @Override
        public void onPenSensitivitySetUpResponse(boolean b) {

        }

        @Override
        public void onPenTimetickSetupResponse(boolean b) {

        }

        @Override
        public void onPenAutoPowerOnSetUpResponse(boolean b) {

        }

        @Override
        public void onReceivePenMemory(int i) {

        }

        @Override
        public void onReceivePresssureValue(int i, int i1) {

        }

        @Override
        public void onPenBeepSetUpResponse(boolean b) {

        }

        @Override
        public void onPenAutoShutdownSetUpResponse(boolean b) {

        }

        @Override
        public void onPenFactoryResetSetUpResponse(boolean b) {

        }

        @Override
        public void onReceiveElementCode(ElementCode elementCode) {

        }

        @Override
        public void onReceivePenAllStatus(PenStatus status) {

        }

        @Override
        public void onReceivePenSensitivity(int i) {

        }

        @Override
        public void onReceivePenAutoPowerOnModel(boolean b) {

        }

        @Override
        public void onReceivePenAutoOffTime(int i) {

        }

        @Override
        public void onReceivePenBeepModel(boolean b) {

        }

        @Override
        public void onReceivePenMcuVersion(String s) {

        }

        @Override
        public void onReceivePenBtFirmware(String s) {

        }

        @Override
        public void onPenDotTypeResponse(boolean b) {

        }

        @Override
        public void onReceivePenDotType(int i) {

        }

        @Override
        public void onPenNameSetupResponse(boolean b) {

        }

        @Override
        public void onReceivePenName(String s) {

        }

        @Override
        public void onReceivePenCustomer(String s) {

        }

        @Override
        public void onReceivePenType(String s) {

        }

        @Override
        public void onReceivePenBattery(int battery, boolean isCharging) {
            // The battery level is passed on as text, for example 80 becomes "80%". The charging
            // flag is only logged.
            PenLibraryInit.getInstance().getOnMPenListener().onGetPenBattery(battery+ "%");
            Log.e(TAG, "onReceivePenBattery:笔电量：" + battery + "_是否充电中_" + isCharging);
        }

        @Override
        public void onPenChangeLedColorResponse(boolean b) {

        }

        /**
         * 笔配件板相关属性或状态设置结果回调
         */
        @Override
        public void onPenLedConfigResponse(boolean success) {
            LogUtil.e(TAG, "onPenLedConfigResponse:" + success);
        }

        /**
         * 接收配件板状态回调
         */
        @Override
        public void onReceivePenLedConfig(int config) {
            LogUtil.e(TAG, "onReceivePenLedConfig:" + config);
        }
    };

    /**
     * The agent is obtained and the callback registered only when bleManager is null, so repeated
     * calls neither re-register nor reset the status. Bluetooth and BLE support are checked on
     * every call: the method returns false if either is missing, and true only when both are
     * present.
     */
    public boolean initialize() {
        if (bleManager == null) {
            // The status is reset to disconnected only when a fresh agent is created, for example
            // on the first start or after close.
            PenStatusData.setPenStatus(getApplicationContext(), PenStatusData.PEN_DISCONNECT);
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
        // The method skips a new connect only when the address equals the stored MAC exactly
        // (String.equals is case-sensitive) and the agent reports that address as connected. A
        // matching but disconnected address falls through to bleManager.connect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && bleManager.isConnect(address)) {
            Log.d(TAG, "Trying to use an existing pen for connection.===");
            return true;
        }
        Log.d(TAG, "Trying to create a new connection.");
        // The agent's boolean result is returned unchanged; both branches differ only in what they
        // log.
        if (!bleManager.connect(address)) {
            Log.i(TAG, "bleManager.connect(address)-----false");
            return false;
        }
        Log.i(TAG, "bleManager.connect(address)-----true");
        return true;
    }

    public void disconnect() {
        // This needs initialize to have run. It passes whatever MAC is stored, which is null if
        // the pen never reported one.
        bleManager.disconnect(mBluetoothDeviceAddress);
    }

    /**
     * Calling close when the agent is already null does nothing, so repeated calls are harmless.
     * Clearing both fields makes the next initialize start over with a disconnected status.
     */
    public void close() {
        if (bleManager == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed");
        bleManager.disconnect(mBluetoothDeviceAddress);
        mBluetoothDeviceAddress = null;
        bleManager = null;
    }
}
