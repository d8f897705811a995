package com.midera.tqlpencomm;

/**
 * Everything the pen has reported so far. PenCommAgent fills it from the notify replies and hands
 * the same object to TQLPenSignal.onReceivePenAllStatus.
 */
public class PenStatus {
    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public String mPenMcuVersion;
    public String mPenCustomer;
    public String mPenType;
    public byte mPenBattery;
    public byte mPenMemory;
    public byte mPenSensitivity;
    public int mPenAutoOffTime;
    public long mPenTime;
    public Boolean mPenPowerOnMode;
    public Boolean mPenBeep;
    public Boolean mPenEnableLed;
    public byte mPenDataType;
    public byte mPenDotType;
    public byte mPenLedConfig;
    public int mPenTwentyPressure;
    public int mPenThirdPressure;
    public int mUsbStatus;
}
