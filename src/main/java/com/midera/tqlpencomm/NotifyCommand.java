/*
 * Decodes the pen's notification packets and turns each into a call on the TQLPenSignal listener.
 * Byte 0 of a packet picks the command, byte 1 often holds a payload length, and the payload
 * starts at byte 2. Most branches copy the decoded value into a PenStatus cache, pass it to the
 * listener, and remove the matching TimeOut runnable from the shared Handler so that request's
 * timeout does not fire. Some state carries over between packets: the pen type shapes later MCU
 * version strings, a pause flag changes how the next start-transfer reply is reported, and
 * repeated OID readings are counted before they are passed on.
 */
package com.midera.tqlpencomm;

import android.os.Handler;
import android.util.Log;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;

/**
 * Holds per-connection decode state, so one instance should see every packet from one pen, in
 * order.
 */
public class NotifyCommand {
    private static final String TAG = "NotifyCommand";
	/**
	 * Cache of the latest decoded values. It is created once in the constructor and only written
	 * here.
	 */
	private PenStatus status;
	private TQLPenSignal pensignal;
	/**
	 * Handler shared with the code that posts the TimeOut runnables. removeCallbacks only cancels
	 * them if they were posted to this same Handler.
	 */
	private Handler mDelayHandler;
	/**
	 * Set by the pen-type reply (-27). It is read when an MCU version reply arrives, so a type
	 * reply that comes later does not change a version string already built.
	 */
	private int mPenType;
	private int mPenSensitivity;
	/**
	 * Offline stroke count from the last -63 reply, reset to zero when a delete succeeds.
	 */
	private int gOfflineNum;
	/**
	 * Set by a successful pause reply (-52). While true, the next start-transfer reply (-61) is
	 * reported as a continue response instead of a download start.
	 */
	private boolean bIsContinueOffline;

	public NotifyCommand(TQLPenSignal p, Handler mHandler) {
		pensignal = p;
		mDelayHandler = mHandler;
		status = new PenStatus();
	}

	/**
	 * Last OID value seen by the -31 branch and how many times in a row it has repeated. Both are
	 * used to hold back an element code until it has been read three times running.
	 */
	private long tmpElementCode = 0;
	private int times = 0;

	/**
	 * data[0] is a signed Java byte, so command bytes of 0x80 and above show up as negative case
	 * labels: 0xE9, for example, reads as -23. A packet too short for its branch throws inside the
	 * try below and is only printed. No callback runs, and that request's timeout runnable stays
	 * posted.
	 */
	public void penNotifyCommand(byte[] data) {
		int commandDataID;
		commandDataID = data[0]; // 命令ID

		Log.i(TAG, "penNotifyCommand ======= " + BLEByteUtil.bytesToHexString(data));

		try {
			if (null != pensignal) {
				switch (commandDataID) {
					case -23:// 写点类型返回
						// For set-style replies, a status byte of 0 at data[2] means success.
						// Read-style replies such as LED enable or beep instead compare data[2]
						// with 0x01.
						Boolean dotTypeStatus = (0 == data[2]);
						Log.e(TAG, "NOTIFY_WRITE_PEN_DATATYPE :" + dotTypeStatus);
						pensignal.onPenDotTypeResponse(dotTypeStatus);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenDotTypeTimeOutRunnable);
						break;
					case -13:
						Log.e(TAG, "NOTIFY_WRITE_PENPOINT_PARA :" + (0 == data[2]));
						break;
					case -87: // 电池电量

						byte battery = (byte) (data[2] & 0xFF);
						Boolean charging = data[3] == 0x01;
						Log.e(TAG, "NOTIFY_BATTERY:" + battery + ",PEN_CHARGING:" + charging);
						status.mPenBattery = battery;
						pensignal.onReceivePenBattery(battery, charging);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenBatteryTimeOutRunnable);
						break;
					case -89: // 蓝牙固件版本
						// The firmware string length comes from data[1], and the bytes are decoded
						// with the platform default charset.
						byte[] bt = new byte[data[1] & 0xFF];
						System.arraycopy(data, 2, bt, 0, bt.length);
						String rt = new String(bt);
						Log.e(TAG, "NOTIFY_FIRMWARE:" + rt);
						status.mBtFirmware = rt;
						pensignal.onReceivePenBtFirmware(rt);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenFirmwareTimeOutRunnable);
						break;
					case -75: // 恢复出厂设置
						Boolean cmdStatus = (0 == data[2]);
						Log.e(TAG, "NOTIFY_FACTORYRESET_STATUS:" + cmdStatus);
						pensignal.onPenFactoryResetSetUpResponse(cmdStatus);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenFactoryRstTimeOutRunnable);
						break;
					case -55: // 删除离线笔记
						Boolean ds = (0 == data[2]);
						Log.e(TAG, "NOTIFY_OFFLINE_DELET_STATUS:" + ds);
						if (ds) {
							Log.e(TAG, "OFFLINE DELET DATA Success");
							gOfflineNum = 0;
						} else {
							Log.e(TAG, "OFFLINE DELET DATA Failure");
						}
						pensignal.onPenDeleteOfflineDataResponse(ds);
						mDelayHandler.removeCallbacks(TimeOut.mDeleteOfflineDataTimeOutRunnable);
						break;
					case -16:
						byte flag = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_WRITE_CHANGE_APPLED :" + flag);
						pensignal.onReceivePenHandwritingColor(flag);
						break;
					case -17: // 灯开关设置
						Boolean ex = (0 == data[2]);
						Log.e(TAG, "NOTIFY_WRITE_PENENABLE_LED :" + ex);
						pensignal.onPenChangeLedColorResponse(ex);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenEnableLEDTimeOutRunnable);
						break;
					case -19: // 灯开关读取
						Boolean enableled = (0x01 == data[2]);
						Log.e(TAG, "NOTIFY_PENENABLE_LED :" + enableled);
						status.mPenEnableLed = enableled;
						pensignal.onReceivePenEnableLed(enableled);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenEnableLEDTimeOutRunnable);
						break;
					case -21: // 读取书写类型
						byte readdatatype = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_READ_PEN_DATATYPE :" + readdatatype);
						status.mPenDataType = readdatatype;
						pensignal.onReceivePenDataType(readdatatype);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenDataTypeTimeOutRunnable);
						break;
					case -25: // 读取点类型
						byte readpendatatype = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_PEN_DOTTYPE :" + readpendatatype);
						status.mPenDotType = readpendatatype;
						pensignal.onReceivePenDotType(readpendatatype);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenDotTypeTimeOutRunnable);
						break;
					case -85: // 笔的时间
						// Little-endian 32-bit value from data[2..5]. The masks drop the sign
						// extension of each shifted byte. Bytes 0x10,0x27,0x00,0x00 give 0x2710 =
						// 10000.
						int penTime = (data[2] & 0xFF | data[3] << 8 & 0xFF00
								| data[4] << 16 & 0xFF0000 | data[5] << 24 & 0xFF000000);
						Log.e(TAG, "NOTIFY_TIME:" + penTime);
						status.mPenTime = penTime;
						pensignal.onReceivePenTime(penTime);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenTimeTimeOutRunnable);
						break;
					case -59: // 离线笔记接收完毕
						// A length byte of 1 means the payload is a single status byte. Any other
						// length carries a 16-bit result from data[2..3] that is only logged, and
						// the download is then reported as successful.
						if ((data[1] & 0xFF) == 0x01) {// 判断status
							boolean isSuccess = 0 == data[2];
							Log.e(TAG, "NOTIFY_OFFLINE_END_STATUS:" + isSuccess);
							// The finish callbacks run 1000 ms later on the Handler, not at once.
							// The success path also reports progress as 100.
							mDelayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pensignal.onFinishedOfflineDownload(isSuccess);
									pensignal.onReceiveOfflineProgress(100);
								}
							}, 1000);
						} else {
							int download_result = data[2] & 0xFF;
							download_result = (0xFF00 & (data[3] << 8)) + download_result;
							Log.e(TAG, "NOTIFY_OFFLINE_END_STATUS:" + download_result);
							mDelayHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pensignal.onFinishedOfflineDownload(true);
								}
							}, 1000);
						}
						break;
					case -57: // 确认 离线笔记
						Boolean flags = 0 == data[2];
						Log.e(TAG, "NOTIFY_OFFLINE_COMFIRM_STATUS:" + flags);
						break;
					case -52: // 暂停离线笔记
						Boolean suc3 = 0 == data[2];
						Log.e(TAG, "NOTIFY_OFFLINE_PAUSE_STATUS:" + suc3);
						if (suc3) {
							// The flag is only set if the pause succeeded, so after a failed pause
							// the next start reply is still treated as a fresh download.
							bIsContinueOffline = true;
						}
						pensignal.onPenPauseOfflineDataTransferResponse(suc3);
						mDelayHandler.removeCallbacks(TimeOut.mPauseOfflineDataTransferTimeOutRunnable);
						break;
					case -51:// 继续传输离线笔记
						Boolean suc4 = 0 == data[2];
						Log.e(TAG, "NOTIFY_OFFLINE_CONTINUE_STATUS:" + suc4);
						pensignal.onPenContinueOfflineDataTransferResponse(suc4);
						// The continue reply clears the pause flag, so a later -61 reply is
						// reported as a download start again.
						bIsContinueOffline = false;
						mDelayHandler
								.removeCallbacks(TimeOut.mContinueOfflineDataTransferTimeOutRunnable);
						break;
					case -63://离线曲线数量
						byte[] countBytes = new byte[4];
						System.arraycopy(data, 2, countBytes, 0, countBytes.length);
						int offLineNumDistribution = (countBytes[0] & 0xFF | countBytes[1] << 8 & 0xFF00
								| countBytes[2] << 16 & 0xFF0000 | countBytes[3] << 24 & 0xFF000000);
						// The 32-bit count is divided by 10 with integer division. A raw 125
						// becomes 12, and that is both the cached count and the count passed to
						// onOfflineDataList.
						offLineNumDistribution = offLineNumDistribution / 10;
						gOfflineNum = offLineNumDistribution;
						Log.e(TAG, "NOTIFY_OFFLINE_INFO PEN_OFFLINELIST:" + offLineNumDistribution);
						pensignal.onOfflineDataList(offLineNumDistribution);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenOffLineDataListTimeOutRunnable);
						break;
					case -61:
						// 开始传输离线笔记
						Boolean ss = 0 == data[2];
						Log.e(TAG, "NOTIFY_OFFLINE_UPLOAD_STATUS:" + ss);
						if (ss) {
							Log.e(TAG, "OFFLINE Start Success");
						} else {
							Log.e(TAG, "OFFLINE Start Failure");
						}
						// The pause flag picks which callback gets the start reply. The flag is
						// then cleared and both the start and continue timeouts are removed, since
						// either request could be waiting on this reply.
						if (bIsContinueOffline) {
							pensignal.onPenContinueOfflineDataTransferResponse(ss);
						} else {
							pensignal.onStartOfflineDownload(ss);
						}
						bIsContinueOffline = false;
						mDelayHandler.removeCallbacks(TimeOut.mStartPenOffLineTransferTimeOutRunnable);
						mDelayHandler
								.removeCallbacks(TimeOut.mContinueOfflineDataTransferTimeOutRunnable);
						break;
					case -60: // 结束离线传输
						Boolean ret2 = 0 == data[2];
						Log.e(TAG, "NOTIFY_OFFLINE_STOP_STATUS:" + ret2);
						pensignal.onStopOfflineDownload(ret2);
						mDelayHandler.removeCallbacks(TimeOut.mStopPenOffLineTransferTimeOutRunnable);
						break;
					case -79: // 笔关机时间
						byte[] timeBytes = new byte[2];
						System.arraycopy(data, 2, timeBytes, 0, timeBytes.length);
						// Only the low byte of the two-byte value survives the cast to byte.
						byte dauTime = (byte) (timeBytes[0] & 0xFF | timeBytes[1] << 8 & 0xFF00);
						Log.e(TAG, "NOTIFY_AUTOOFFTIME:" + dauTime);
						status.mPenAutoOffTime = dauTime;
						pensignal.onReceivePenAutoOffTime(dauTime);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenAutoOffTimeTimeOutRunnable);
						break;
					case -77:
						Boolean ret = (0 == data[2]);
						Log.e(TAG, "NOTIFY_AUTOOFFTIME_STATUS:" + ret);
						pensignal.onPenAutoShutdownSetUpResponse(ret);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenAutoOffTimeTimeOutRunnable);
						break;
					case -67: // 蜂鸣器状态
						Boolean pb = 0x01 == data[2];
						Log.e(TAG, "NOTIFY_BEEP:" + pb);
						status.mPenBeep = pb;
						pensignal.onReceivePenBeepModel(pb);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenBeepTimeOutRunnable);
						break;
					case -65: // 蜂鸣器设置
						Boolean pr = (0 == data[2]);
						Log.e(TAG, "NOTIFY_BEEP_STATUS:" + pr);
						pensignal.onPenBeepSetUpResponse(pr);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenBeepTimeOutRunnable);
						break;
					case -45:// 灵敏度设置
						Boolean sysm = (0 == data[2]);
						Log.e(TAG, "NOTIFY_SENSITIVITY_STATUS:" + sysm);
						pensignal.onPenSensitivitySetUpResponse(sysm);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenSensitivityTimeOutRunnable);
						break;
					case -47: // 灵敏度查询
						byte sen = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_SENSITIVITY:" + sen);
						mPenSensitivity = sen;
						status.mPenSensitivity = sen;
						pensignal.onReceivePenSensitivity(sen);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenSensitivityTimeOutRunnable);
						break;
					case -37:// MCU固件版本
						int packetLength = data[1] & 0xFF;
						int mcuType = data[2] & 0xFF;
						// m and n are treated as decimal digits. cs = m*10+n, and a zero m adds a
						// leading "0". For example, mcuType 2 with m=0, n=5 and data[7]=3 gives
						// "MCUF_B05_3", while mcuType 1 with m=1, n=2 gives "MCUF_R12". Type 1
						// takes the R form without the data[7] suffix.
						int m = data[4] & 0xFF;
						int n = data[5] & 0xFF;
						String rm;
						if (1 != (mcuType)) {
							int cls = data[7] & 0xFF;
							int cs = m * 10 + n;
							if (0 == m)
								rm = "MCUF_B0" + cs + "_" + cls;
							else
								rm = "MCUF_B" + cs + "_" + cls;
						} else {
							int cs = m * 10 + n;
							if (0 == m)
								rm = "MCUF_R0" + cs;
							else
								rm = "MCUF_R" + cs;
						}
						// 16 is the code getPenTypeString maps to "YX-201". This prefix is only
						// added if a -27 reply has already set mPenType.
						if (mPenType == 16) {
							rm = "YX-201-" + rm;
						}
						Log.e(TAG, "NOTIFY_MCUFIRMWARE:" + rm);
						status.mPenMcuVersion = rm;
						pensignal.onReceivePenMcuVersion(rm);
						mDelayHandler.removeCallbacks(TimeOut.mReqMCUPenFirmwareTimeOutRunnable);
						break;
					case 72://NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS
						Boolean saveStatus = (0 == data[2]);
						Log.e(TAG, "NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS :" + saveStatus);
						pensignal.onWritePenSaveOfflineDataResponse(saveStatus);
						break;
					case -39:// 压感 3阶
						int pressure20_h = data[3] & 0xFF;
						int pressure20_l = data[2] & 0xFF;
						// Two little-endian 16-bit values, from data[2..3] and data[4..5]. A low
						// byte of 0x34 and a high byte of 0x12 give 0x1234 = 4660.
						int twentyPressure = (0xFF & pressure20_l) + (0xFF00 & (pressure20_h << 8));

						int pressure30_h = data[5] & 0xFF;
						int pressure30_l = data[4] & 0xFF;
						int thirdPressure = (0xFF & pressure30_l) + (0xFF00 & (pressure30_h << 8));
						status.mPenTwentyPressure = twentyPressure;
						status.mPenThirdPressure = thirdPressure;
						pensignal.onReceivePresssureValue(twentyPressure, thirdPressure);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenPressureTimeOutRunnable);
						break;
					case -35:// 客户ID
						int customer_00 = data[2] & 0xFF;
						int customer_01 = data[3] & 0xFF;
						// Each half of the customer ID is a little-endian 16-bit number, and the
						// two halves are joined with a space. Bytes 01 02 05 00 give "513 5".
						int customer_0 = customer_00 | (customer_01 << 8) & 0xFF00;

						int customer_10 = data[4] & 0xFF;
						int customer_11 = data[5] & 0xFF;
						int customer_1 = customer_10 | (customer_11 << 8) & 0xFF00;

						String customer_id = Integer.toString(customer_0) + " "
								+ Integer.toString(customer_1);
						Log.e(TAG, "NOTIFY_CUSTOMER_ID:" + customer_id);
						status.mPenCustomer = customer_id;
						pensignal.onReceivePenCustomer(customer_id);
						break;
					case -29:
						break;
					case -31:// 读取OID码

						int mPen_penOIDSize;
						// Bit 7 of data[2] picks the layout. When it is set, the OID is 46 bits
						// taken from bytes 8 to 13, with only the low 6 bits of byte 8 used. When
						// it is clear, the OID is 28 bits from the low nibble of byte 10 plus
						// bytes 11 to 13. Because a single bit is extracted, the else-branch below
						// is never reached.
						mPen_penOIDSize = (data[2] >> 7) & 1;
						long oid2 = 0;
						if (mPen_penOIDSize == 0x01) {
							long oid_0php = ((long) data[8] << 40) & 0x3F0000000000L;
							long oid_0ph = ((long) data[9] << 32) & 0xFF00000000L;
							// data[10] is shifted as an int and masked with a long literal, so the
							// mask keeps just bits 24 to 31.
							long oid_0pm = (data[10] << 24) & 0xFF000000L;
							int oid_0pl = (data[11] << 16) & 0xFF0000;

							int oid_0ms = (data[12] << 8) & 0xFF00;
							int oid_0s = (data[13]) & 0xFF;
							oid2 = (long) (oid_0php + oid_0ph + oid_0pm + oid_0pl + oid_0ms + oid_0s);
						} else if (mPen_penOIDSize == 0) {
							int oid_0pm = (data[10] & 0x0f) << 24;
							int oid_0pl = (data[11] & 0xFF) << 16;

							int oid_0ms = (data[12] & 0xFF) << 8;
							int oid_0s = data[13] & 0xFF;
							oid2 = oid_0pm | oid_0pl | oid_0ms | oid_0s;
						} else {
							Log.e(TAG, "mPen_penOIDSize===" + mPen_penOIDSize);
						}

						Log.e(TAG, "penNotifyCommand NOTIFY_READ_OIDFORMAT:" + oid2);

						// A zero OID, or a packet with bit 4 of data[2] set, returns early.
						// Neither one updates the repeat counter or the stored last code.
						if (0 == oid2)
							return;
						if ((data[2] & 0x10) != 0x00)
							return;
						// times counts consecutive repeats of the same OID. The first reading
						// leaves it at 0, so the callback below first fires on the third identical
						// reading in a row, and again on every one after that. A different OID
						// resets the count to 0.
						if (tmpElementCode == oid2) {
							times++;
						} else {
							times = 0;
						}
						tmpElementCode = oid2;
						ElementCode ec2 = new ElementCode();
						// The OID is split into bytes above a 16-bit index. For oid2 =
						// 0x0102030405: index = 0x0405 = 1029, SD = 3, SC = 2, SB = 1, SA = 0.
						ec2.index = (int) (oid2 % 65536);
						ec2.SA = (int) ((oid2 / 65536 / 256 / 256 / 256) % 256);
						ec2.SB = (int) ((oid2 / 65536 / 256 / 256) % 256);
						ec2.SC = (int) ((oid2 / 65536 / 256) % 256);
						ec2.SD = (int) ((oid2 / 65536) % 256);

						if (oid2 > 0) {
							if (times >= 2) {
								pensignal.onReceiveElementCode(ec2);
								Log.e(TAG, "penNotifyCommand NOTIFY_ElementCode:" + ec2);
							}
						}
						break;
					case -33:// 客户ID
						Boolean f0 = (0 == data[2]);
						Log.e(TAG, "NOTIFY_WRITE_CUSTOMERID:" + f0);
						break;
					case -27:// 笔型
						byte ptype = (byte) (data[2] & 0xFF);
						// The signed byte is stored as an int, so a raw code of 0x80 or above
						// becomes negative, and getPenTypeString then returns "Unknown".
						mPenType = ptype;
						String kk = getPenTypeString(mPenType);
						status.mPenType = kk;
						// Both the numeric code and its name are passed on. The numeric code also
						// stays in mPenType for later MCU version replies.
						pensignal.onReceivePenTypeInt(mPenType);
						pensignal.onReceivePenType(kk);
						Log.e(TAG, "NOTIFY_PEN_TYPE penType:" + mPenType + "," + kk);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenTypeTimeOutRunnable);
						break;
					case -41:// LED状态
						Boolean ledStatus = (0 == data[2]);
						Log.e(TAG, "NOTIFY_LED_STATUS:" + ledStatus);
						pensignal.onPenLedConfigResponse(ledStatus);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenLEDTimeOutRunnable);
						break;
					case -43:// LED状态
						byte ledConfig = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_LED:" + ledConfig);
						status.mPenLedConfig = ledConfig;
						pensignal.onReceivePenLedConfig(ledConfig);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenLEDTimeOutRunnable);
						break;

					case -73:// 用户已使用内存
						byte usedMem = (byte) (data[2] & 0xFF);
						Log.e(TAG, "NOTIFY_USEDMEM:" + usedMem);
						status.mPenMemory = usedMem;
						pensignal.onReceivePenMemory(usedMem);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenUsedMemTimeOutRunnable);
						break;
					case -71://开机模式
						Boolean powerOnMode = (0x01 == data[2]);
						Log.e(TAG, "NOTIFY_AUTOONMODE:" + powerOnMode);
						status.mPenPowerOnMode = powerOnMode;
						pensignal.onReceivePenAutoPowerOnModel(powerOnMode);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenAutoOnModeTimeOutRunnable);
						break;
					case -69:// 开机模式
						Boolean g1 = (0 == data[2]);
						Log.e(TAG, "NOTIFY_AUTOONMODE_STATUS:" + g1);
						pensignal.onPenAutoPowerOnSetUpResponse(g1);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenAutoOnModeTimeOutRunnable);
						break;
					case -91:// 当前笔的MAC地址
						// The MAC length is taken from data[1] and the bytes are formatted by
						// BLEByteUtil. That length must fit within the packet, or arraycopy throws
						// and the reply is dropped by the catch.
						int macLength = data[1] & 0xFF;
						byte[] rm3 = new byte[macLength];
						System.arraycopy(data, 2, rm3, 0, macLength);
						String string = BLEByteUtil.MacBytesToHexString(rm3, macLength);
						Log.e(TAG, "NOTIFY_MAC:" + string);
						status.mPenMac = string;
						pensignal.onReceivePenMac(string);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenMacTimeOutRunnable);
						break;
					case -93://设置蓝牙名称
						Boolean o9 = (0 == data[2]);
						Log.e(TAG, "NOTIFY_NAME_STATUS:" + o9);
						pensignal.onPenNameSetupResponse(o9);
						mDelayHandler.removeCallbacks(TimeOut.mSetPenNameTimeOutRunnable);
						break;
					case -95:
						// 当前笔的名称
						int nameLength = data[1] & 0xff;
						byte[] rm9 = new byte[nameLength];
						System.arraycopy(data, 2, rm9, 0, nameLength);
						// Unlike the firmware string, the pen name is decoded explicitly as UTF-8.
						String string9 = new String(rm9, "UTF-8");
						Log.e(TAG, "NOTIFY_NAME:" + string9);
						status.mPenName = string9;
						pensignal.onReceivePenName(string9);
						mDelayHandler.removeCallbacks(TimeOut.mReqPenNameTimeOutRunnable);
						break;
					case 74://写入USB状态
						// The USB status is only cached. No listener callback or timeout is
						// involved.
						int usbstatus = data[2] & 0xff;
						Log.e(TAG, "NOTIFY_CMD_WRITE_USB :" + usbstatus);
						status.mUsbStatus = usbstatus;
						break;
					default:
						Log.e(TAG, "unKnow Command");
						break;
				}
			} else {
				BLELogUtil.e(TAG, "penSignal Callback is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the pen-type codes 0x00 to 0x0B and 0x10 to fixed model names. Any other code,
	 * including 0x0C to 0x0F, returns "Unknown".
	 */
	public String getPenTypeString(int penType) {
		switch (penType) {
			case 0x00:
				return "TQL-101";
			case 0x01:
				return "TQL-111";
			case 0x02:
				return "TQL-112";
			case 0x03:
				return "TQL-101A";
			case 0x04:
				return "TQL-Q01";
			case 0x05:
				return "PE14-M01";
			case 0x06:
				return "WB-101";

			case 0x07:
				return "PT14-WF101";
			case 0x08:
				return "130-T41A";
			case 0x09:
				return "130-T31A";
			case 0x0A:
				return "130-T41";
			case 0x0B:
				return "130-T31";

			case 0x10:
				return "YX-201";
			default:
				return "Unknown";
		}

	}

}
