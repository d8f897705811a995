package com.midera.tqlpencomm;
import android.os.Handler;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLELogUtil;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    private static TQLPenSignal pensignal = null;
    private static int mPenType = 0x10;
    private int req_step;
    private String curMac;

    private ConcurrentLinkedQueue<QueueData> queue;
    private ConcurrentLinkedQueue<QueueCmd> queueCommand; //命令
    private Boolean bIsReqAllStatus;
    private Handler mDelayHandler;
    private int serviceCount;
    private BLEBluetoothGattPool bleBluetoothGattPool;
    private BLEWriteData bleWriteData;
    private StrokeCorrector strokeCorrector;
    private int gProgressNum;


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
        if (mPenType != 0x8 && mPenType != 0xb) {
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
        if (mPenType == 3) {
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
        writeDescriptor(macAddress, "", "", "");
    }

    private void setCommandNotify(String macAddress) {
        BLELogUtil.d("PenCommAgent", "setCommandNotify ...");
        writeDescriptor(macAddress, "", "", "");

    }

    private void setOfflineNotify(String macAddress) {
        BLELogUtil.d("PenCommAgent", "setOfflineNotify ...");
        writeDescriptor(macAddress, "", "", "");
    }

    private void ReqPenName() {
        BLELogUtil.d("PenCommAgent", "ReqPenName ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenNameTimeOutRunnable, 10000);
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
        command[0] = (byte) 0xA2;
        command[1] = (byte) nameExtraBytes.length;
        System.arraycopy(nameExtraBytes, 0, command, 2, nameExtraBytes.length);
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenNameTimeOutRunnable, 10000);
    }

    private void ReqPenMac() {
        BLELogUtil.d("PenCommAgent", "ReqPenMac ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenMacTimeOutRunnable, 10000);
    }

    private void ReqPenFirmware() {
        BLELogUtil.d("PenCommAgent", "ReqPenFirmware ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenFirmwareTimeOutRunnable, 10000);
    }

    private void ReqMCUPenFirmware() {
        BLELogUtil.d("PenCommAgent", "ReqPenMCUFirmware ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqMCUPenFirmwareTimeOutRunnable, 10000);
    }

    private void ReqPenBattery() {
        BLELogUtil.d("PenCommAgent", "ReqPenBattery ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenBatteryTimeOutRunnable, 10000);
    }

    private void ReqPenTime() {
        BLELogUtil.d("PenCommAgent", "ReqPenTime ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenTimeTimeOutRunnable, 10000);
    }

    private void WritePenTime(long time) {
        BLELogUtil.d("PenCommAgent", "WritePenTime ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenTimeTimeOutRunnable, 10000);
    }

    private void ReqPenAutoOffTime() {
        BLELogUtil.d("PenCommAgent", "ReqPenAutoOffTime ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenAutoOffTimeTimeOutRunnable, 10000);
    }

    private void WritePenAutoOffTime(int second) {
        BLELogUtil.d("PenCommAgent", "WritePenAutoOffTime ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenAutoOffTimeTimeOutRunnable, 10000);
    }


    private void WritePenFactoryRst() {
        BLELogUtil.d("PenCommAgent", "WritePenFactoryRst ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenFactoryRstTimeOutRunnable, 10000);
    }

    private void ReqPenUsedMem() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenUsedMemTimeOutRunnable, 10000);
    }

    private void ReqPenAutoOnMode() {
        BLELogUtil.d("PenCommAgent", "ReqPenAutoOnMode ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenAutoOnModeTimeOutRunnable, 10000);
    }

    private void WritePenAutoOnMode(boolean isAuto) {
        BLELogUtil.d("PenCommAgent", "WritePenAutoOnMode ..." + isAuto);
        byte[] autoExtraBytes = new byte[1];
        autoExtraBytes[0] = (byte) (isAuto ? 0x01 : 0x00);
        int allCmdLen = 1 + 1 + 1;
        byte[] command = new byte[allCmdLen];
        command[0] = (byte) 0xBA;
        command[1] = (byte) autoExtraBytes.length;
        command[2] = autoExtraBytes[0];
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenAutoOnModeTimeOutRunnable, 10000);
    }

    private void ReqPenBeep() {
        BLELogUtil.d("PenCommAgent", "ReqPenBeep ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenBeepTimeOutRunnable, 10000);

    }

    private void WritePenBeep(boolean isBeep) {
        BLELogUtil.d("PenCommAgent", "WritePenBeep ..." + isBeep);
        byte[] beepExtraBytes = new byte[1];
        beepExtraBytes[0] = (byte) (isBeep ? 0x01 : 0x00);
        int allCmdLen = 1 + 1 + 1;
        byte[] command = new byte[allCmdLen];
        command[0] = (byte) 0xBE;
        command[1] = (byte) beepExtraBytes.length;
        command[2] = beepExtraBytes[0];
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenBeepTimeOutRunnable, 10000);
    }

    private void ReqPenSensitivity() {
        BLELogUtil.d("PenCommAgent", "ReqPenSensitivity ...");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenSensitivityTimeOutRunnable, 10000);
    }

    private void WritePenSensitivity(int percent) {
        BLELogUtil.d("PenCommAgent", "WritePenSensitivity ..." + percent);
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mSetPenSensitivityTimeOutRunnable, 10000);
    }

    private void ReqPenLED() {
        BLELogUtil.d("PenCommAgent", "");
        byte[] command = new byte[]{};
        sendCommand(command);
        mDelayHandler.postDelayed(mReqPenLEDTimeOutRunnable, 10000);
    }

    class QueueCmd {
        String mac;
        String uuidWriteService;
        String uuidWriteCharacteristics;
        byte[] data;

        public QueueCmd() {
        }

        public QueueCmd(String mac, String uuidWriteService, String uuidWriteCharacteristics, byte[] data) {
            this.mac = mac;
            this.uuidWriteService = uuidWriteService;
            this.uuidWriteCharacteristics = uuidWriteCharacteristics;
            this.data = data;
        }
    }

}
