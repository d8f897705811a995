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
package com.midera.tqlpencomm;

import android.os.Handler;
import android.util.Log;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import java.io.UnsupportedEncodingException;

public class PenCommAgent implements OnBLEReceiveDataListener, OnBLEWriteDataListener, OnBLEWriteDescriptorListener {

    /**
     * Boxed flag that the LED and LED-enable replies read together with req_step; when both show a
     * chain in progress, those replies end it, and the LED reply also reports the whole PenStatus.
     */
    private Boolean bIsReqAllStatus;

    /**
     * Phone clock minus pen clock in milliseconds, computed once from the first time reply taken
     * while bFirstRTC and bAutoRTC are both set.
     */
    private long firstTRCdiffTime;
    /**
     * bFirstRTC is cleared by the time reply that computes the offset, so later time replies leave
     * firstTRCdiffTime unchanged; bAutoRTC must also be true for that computation to run.
     */
    private boolean bFirstRTC;
    private boolean bAutoRTC;


    /**
     * Static, so it is shared by every instance; the MCU firmware reply adds its model prefix only
     * while this still equals 0x10, and the pen-type reply overwrites it.
     */
    private static int mPenType = 0x10;

    /**
     * Only read here, in the offline upload-status log line.
     */
    private static boolean firstDot = false;

    /**
     * Static and shared by every instance; penNotifyCommand returns before decoding when it is
     * null, so no PenStatus field is updated then.
     */
    private static TQLPenSignal pensignal; //回调接口

    /**
     * Chooses which callback the upload-status reply fires; both the upload-status and
     * continue-status replies set it back to false.
     */
    private boolean bIsContinueOffline; //是否离线续传

    /**
     * Last element code decoded, compared with the next one to count consecutive identical reads
     * in times.
     */
    private long tmpElementCode;
    /**
     * Number of repeats of tmpElementCode in a row, reset to 0 whenever a different code arrives.
     */
    private int times;
    /**
     * Aggregate of everything the pen has reported, updated in place; it must be non-null before
     * packets arrive, since most cases write to it.
     */
    private PenStatus status;
    private int req_step;
    private byte mPenSensitivity;
    /**
     * Offline record count from the offline-info reply after dividing by 10; set to 0 after a
     * successful delete.
     */
    private int gOfflineNum;
    /**
     * Set to 0 when an offline upload starts successfully.
     */
    private int gProgressNum;
    /**
     * Set to false when an upload starts successfully and to true when the end-of-offline packet
     * arrives, whatever its result.
     */
    private Boolean bIsStopOffline;
    /**
     * Holds the request timeouts below and the one-second delayed finish callbacks; it must be
     * non-null, because every reply case uses it.
     */
    private Handler mDelayHandler;
    /**
     * Each of these timeouts is removed only by its own reply case, so a reply that is dropped
     * early (for example, by a failed hasLength check) leaves its timeout pending.
     */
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
            case -93: { // NOTIFY_NAME_STATUS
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
            case -47: { // NOTIFY_SENSITIVITY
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
            case -45: { // NOTIFY_SENSITIVITY_STATUS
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
            case -91: { // NOTIFY_MAC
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
            case 74: { // NOTIFY_CMD_WRITE_USB
                // Only stored; no callback is fired and no timeout is removed.
                int StatusUSB = buffer[2] & 0xFF;
                Log.e("PenCommAgent", "NOTIFY_CMD_WRITE_USB :" + StatusUSB);
                status.mUsbStatus = StatusUSB;
                break;
            }
            case -95: { // NOTIFY_NAME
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
            case -89: { // NOTIFY_FIRMWARE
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
            case -87: { // NOTIFY_BATTERY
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
            case -73: { // NOTIFY_USEDMEM
                // Needs no hasLength check, since the three-byte minimum already covers buffer[2].
                byte cMemory = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_USEDMEM:" + cMemory);
                status.mPenMemory = cMemory;
                pensignal.onReceivePenMemory(cMemory);
                mDelayHandler.removeCallbacks(mReqPenUsedMemTimeOutRunnable);
                break;
            }
            case -85: { // NOTIFY_TIME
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
            case -83: { // NOTIFY_TIME_STATUS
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
            case -79: { // NOTIFY_AUTOOFFTIME
                if (!hasLength(buffer, 4)) {
                    break;
                }
                byte[] data = new byte[2];
                System.arraycopy(buffer, 2, data, 0, 2);
                // The two bytes are combined little-endian, but the cast to byte keeps only the
                // low eight bits, so the stored and reported value equals buffer[2]; for example
                // 30, 0 gives 30.
                byte lTime = (byte) ((data[0] & 0xff) | (data[1] << 8 & 0xff00));
                Log.e("PenCommAgent", "NOTIFY_AUTOOFFTIME:" + lTime);
                status.mPenAutoOffTime = lTime;
                pensignal.onReceivePenAutoOffTime(lTime);
                mDelayHandler.removeCallbacks(mReqPenAutoOffTimeTimeOutRunnable);
                break;
            }
            case -77: { // NOTIFY_AUTOOFFTIME_STATUS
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
            case -71: { // NOTIFY_AUTOONMODE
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
            case -69: { // NOTIFY_AUTOONMODE_STATUS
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
            case -67: { // NOTIFY_BEEP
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
            case -65: { // NOTIFY_BEEP_STATUS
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
            case -75: { // NOTIFY_FACTORYRESET_STATUS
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
            case -63: { // NOTIFY_OFFLINE_INFO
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
            case -57: { // NOTIFY_OFFLINE_COMFIRM_STATUS
                // Only logged; no callback and no timeout removal.
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_OFFLINE_COMFIRM_STATUS:" + bsuccess);
                break;
            }
            case -61: { // NOTIFY_OFFLINE_UPLOAD_STATUS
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

            case -60: { // NOTIFY_OFFLINE_STOP_STATUS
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

            case -52: { // NOTIFY_OFFLINE_PAUSE_STATUS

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

            case -51: { // NOTIFY_OFFLINE_CONTINUE_STATUS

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

            case -55: { // NOTIFY_OFFLINE_DELET_STATUS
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
            case -59: { // NOTIFY_OFFLINE_END_STATUS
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
            case -13: { // NOTIFY_WRITE_PENPOINT_PARA
                // Only logged; no callback and no timeout removal.
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_PENPOINT_PARA :" + bsuccess);
                break;
            }
            case -31: { // NOTIFY_READ_OIDFORMAT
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
            case -35: { // NOTIFY_CUSTOMER_ID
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
                String HashCode = Integer.toString(sno) + " " + Integer.toString(num);
                Log.e("PenCommAgent", "NOTIFY_CUSTOMER_ID:" + HashCode);
                status.mPenCustomer = HashCode;
                break;
            }

            case -33: { // NOTIFY_WRITE_CUSTOMERID
                int a = buffer[2] & 0xff;
                Boolean bsuccess = false;
                if (a == 0) {
                    bsuccess = true;
                }
                Log.e("PenCommAgent", "NOTIFY_WRITE_CUSTOMERID:" + bsuccess);
                break;
            }

            case -29: {

                break;
            }

            case -37: { // NOTIFY_MCUFIRMWARE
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
                if (mPenType == 0x10) {
                    hard = "YX-201-" + hard;
                }

                Log.e("PenCommAgent", "NOTIFY_MCUFIRMWARE:" + hard);
                status.mPenMcuVersion = hard;
                pensignal.onReceivePenMcuVersion(hard);
                mDelayHandler.removeCallbacks(mReqMCUPenFirmwareTimeOutRunnable);
                break;
            }

            case -27: { // NOTIFY_PEN_TYPE
                byte penType = (byte) (buffer[2] & 0xff);
                // Stored in the static field before setPenDisTanceAndAngle and the callbacks run,
                // so they all see the new type.
                mPenType = penType;
                setPenDisTanceAndAngle(mPenType);

                // For type 3 the offline list is requested at once, before the type callbacks
                // fire.
                if (mPenType == 3) {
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
            case -23: { // NOTIFY_WRITE_PEN_DATATYPE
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
            case -16: { // NOTIFY_WRITE_CHANGE_APPLED
                // Only reported to the listener; nothing is stored and no timeout is removed.
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_WRITE_CHANGE_APPLED :" + a);
                pensignal.onReceivePenHandwritingColor(a);
                break;
            }
            case -21: { // NOTIFY_READ_PEN_DATATYPE
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_READ_PEN_DATATYPE :" + a);
                status.mPenDataType = a;
                // Reports the whole status object after storing the data type, whether or not an
                // all-status chain is in progress.
                pensignal.onReceivePenAllStatus(status);

                mDelayHandler.removeCallbacks(mReqPenDataTypeTimeOutRunnable);
                break;
            }
            case -25: { // NOTIFY_PEN_DOTTYPE
                byte a = (byte) (buffer[2] & 0xff);
                Log.e("PenCommAgent", "NOTIFY_PEN_DOTTYPE :" + a);
                status.mPenDotType = a;
                pensignal.onReceivePenDotType(a);

                mDelayHandler.removeCallbacks(mReqPenDotTypeTimeOutRunnable);
                break;
            }
            case -19: { // NOTIFY_PENENABLE_LED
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
            case -17: { // NOTIFY_WRITE_PENENABLE_LED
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


            case 72: { // NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS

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
            case -43: { // NOTIFY_LED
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

            case -41: { // NOTIFY_LED_STATUS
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
            case -39: { // NOTIFY_PRESSURE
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
}
