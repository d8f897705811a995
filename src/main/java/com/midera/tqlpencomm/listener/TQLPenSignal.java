/*
 * Callback interface for the app. It covers connection changes, live and offline dots, offline
 * transfer steps, pen settings read back, and acknowledgements of setting requests. Most request
 * acknowledgements take a single success flag, while readings pass the value itself. A timed-out
 * request is reported through onWriteCmdResult instead of its own response method.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.ElementCode;
import com.midera.tqlpencomm.PenStatus;

/**
 * Everything PenCommAgent reports to the app: connection state, dots, offline transfer, the pen's
 * replies to requests and settings, and request timeouts (onWriteCmdResult with the request's
 * code). Dots and replies arrive on the agent's worker thread.
 */
public interface TQLPenSignal {
    /**
     * The connection callbacks are separate from onException, which carries the failure as a
     * BLEException.
     */
    void onConnected();

    void onDisconnected();

    void onConnectFailed();

    void onException(BLEException e);

    /**
     * Live dots while the pen writes; dots from stored offline data arrive through
     * onReceiveOfflineStrokes.
     */
    void onReceiveDot(Dot dot);

    void onReceiveOfflineStrokes(Dot dot);

    /**
     * Offline transfer progress, reported between onStartOfflineDownload and
     * onFinishedOfflineDownload.
     */
    void onReceiveOfflineProgress(int progress);

    void onWritePenSaveOfflineDataResponse(boolean success);

    void onOfflineDataList(int count);

    void onPenContinueOfflineDataTransferResponse(boolean success);

    void onPenPauseOfflineDataTransferResponse(boolean success);

    void onFinishedOfflineDownload(boolean success);

    void onStartOfflineDownload(boolean success);

    void onStopOfflineDownload(boolean success);

    void onPenDeleteOfflineDataResponse(boolean success);

    void onReceivePenDataType(byte type);

    /**
     * Also called when a request times out, with that request's code.
     */
    void onWriteCmdResult(int code);

    void onReceivePenTypeInt(int type);

    void onReceivePenMac(String mac);

    void onReceivePenTime(long time);

    void onReceivePenHandwritingColor(int color);

    void onReceivePenEnableLed(Boolean enable);

    void onPenSensitivitySetUpResponse(boolean success);

    void onPenTimetickSetupResponse(boolean success);

    void onPenAutoPowerOnSetUpResponse(boolean success);

    void onReceivePenMemory(int memory);

    /**
     * Two pressure values, in the order heavy then light.
     */
    void onReceivePresssureValue(int heavyPressure, int lightPressure);

    void onPenBeepSetUpResponse(boolean success);

    void onPenAutoShutdownSetUpResponse(boolean success);

    void onPenFactoryResetSetUpResponse(boolean success);

    void onReceiveElementCode(ElementCode elementCode);

    /**
     * All values reported so far, collected in one PenStatus.
     */
    void onReceivePenAllStatus(PenStatus status);

    void onReceivePenSensitivity(int sensitivity);

    void onReceivePenAutoPowerOnModel(boolean isAuto);

    void onReceivePenAutoOffTime(int time);

    void onReceivePenBeepModel(boolean isBeep);

    void onReceivePenMcuVersion(String version);

    void onReceivePenBtFirmware(String firmware);

    void onPenDotTypeResponse(boolean success);

    void onReceivePenDotType(int type);

    void onPenNameSetupResponse(boolean success);

    void onReceivePenName(String name);

    void onReceivePenCustomer(String customer);

    void onReceivePenType(String type);

    /**
     * Battery level together with whether the pen is charging.
     */
    void onReceivePenBattery(int battery, boolean isCharging);

    void onPenChangeLedColorResponse(boolean success);

    void onPenLedConfigResponse(boolean success);

    void onReceivePenLedConfig(int config);
}
